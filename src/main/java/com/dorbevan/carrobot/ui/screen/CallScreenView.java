/*
 * Drives the phone-call screen from a CallManager screen state and from speech-dialogue actions.
 * Each state change first hides every state-driven widget and then shows the set for the new
 * state. The action callbacks fill in the contact texts, the selector pages and the recorder tip.
 * Left and right input, whether from D-pad keys or the gesture view, maps to cancel, confirm,
 * redial, answer or hang-up depending on the current state, sending words to SdsBrain and
 * reporting to CountlyTracker. A gesture-view countdown auto-confirms an outgoing call or
 * auto-cancels a redial, and it pauses while speech is detected.
 */
package com.dorbevan.carrobot.ui.screen;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.aibase.common.logger.LogLevel;
import com.dorbevan.ailbs.bean.BaseInfo;
import com.dorbevan.carrobot.LauncherApplication;
import com.dorbevan.carrobot.PageConstants;
import com.dorbevan.carrobot.PageConstants.PageIndicator;
import com.dorbevan.carrobot.R;
import com.dorbevan.carrobot.adapter.SelectorPagerAdapter;
import com.dorbevan.carrobot.bean.ContactInfo;
import com.dorbevan.carrobot.bluetoothsync.BtCommServiceConnector;
import com.dorbevan.carrobot.countly.CountlyTracker;
import com.dorbevan.carrobot.sds.SdsBrain;
import com.dorbevan.carrobot.sds.SdsSampleMessages;
import com.dorbevan.carrobot.sds.uiaction.UIAction;
import com.dorbevan.carrobot.ui.call.CallCommonGestureTipView;
import com.dorbevan.carrobot.ui.common.CommonSelectorLinearView;
import com.dorbevan.carrobot.ui.common.CommonSelectorView;
import com.dorbevan.carrobot.ui.micphone.RecorderTipView;
import com.dorbevan.carrobot.ui.screen.manager.CallManager;
import com.dorbevan.carrobot.ui.screen.manager.CallManager.ScreenState;
import com.dorbevan.util.CallUtils;

import java.util.List;

public class CallScreenView extends BaseCallScreenView {
    private static final String TAG = CallScreenView.class.getSimpleName();

    /**
     * Speech feedback area: recognized text, TTS text, volume level, and the tip text set by the
     * loading, display and missed-call actions.
     */
    private RecorderTipView mCommRecordTipView;

    /**
     * Paged contact list shown in SELECTING and MISSCALL, fed by mSelectorPagerAdapter.
     */
    private CommonSelectorView mCommonSelectorView;

    private TextView mContactMainInfoTextView;

    private TextView mContactSubInfoTextView;

    private SelectorPagerAdapter mSelectorPagerAdapter;

    private View mCallEndIconLayout;
    private ImageView mCallEndIconTopImageView;
    private TextView mCallEndIconBelowTextView;

    /**
     * Confirm/cancel gesture area with a countdown; onStateChanged switches its style between
     * outgoing and incoming.
     */
    private CallCommonGestureTipView mCommonGestureView;

    /**
     * Looked up in onCreateView; hideAll and onStateChanged leave its visibility alone.
     */
    private TextView mCallOthersTipTextView;

    private ImageButton mButtonReturn;

    public CallScreenView(Context context) {
        this(context, null);
    }

    public CallScreenView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public void onCreateView(Context context) {
        super.onCreateView(context);
        // Inflates the layout into this view itself, so every findViewById below must run after
        // it.
        inflate(context, R.layout.screen_call_view, this);
        mCommRecordTipView = (RecorderTipView) findViewById(R.id.commRecordTipView);
        mCommRecordTipView.setTextTips(R.string.call_tip_txt);

        mContactMainInfoTextView = (TextView) findViewById(R.id.call_contact_main_info_textview);
        mContactSubInfoTextView = (TextView) findViewById(R.id.call_contact_sub_info_textview);

        mCommonSelectorView = (CommonSelectorView) findViewById(R.id.call_contactinfo_gridview);

        mCommonGestureView = (CallCommonGestureTipView) findViewById(R.id.call_gesture_view);

        mCallOthersTipTextView = (TextView) findViewById(R.id.call_others_tip_textview);

        mCallEndIconLayout = findViewById(R.id.call_end_icon_text_layout);
        // The end-call icon and its label live in a shared sub-layout, so they are looked up on
        // mCallEndIconLayout rather than on this view.
        mCallEndIconTopImageView = (ImageView) mCallEndIconLayout.findViewById(R.id.top_imageview);
        mCallEndIconBelowTextView = (TextView) mCallEndIconLayout.findViewById(R.id.below_textview);
        mCallEndIconTopImageView.setImageResource(R.drawable.phone_callend_icon);
        mCallEndIconBelowTextView.setText(R.string.call_for_end);


        mSelectorPagerAdapter = new SelectorPagerAdapter(context);
        mCommonSelectorView.setAdapter(mSelectorPagerAdapter);
        // The adapter forwards item clicks to onItemInfoClickListener, which dials the first
        // number of the tapped contact.
        mSelectorPagerAdapter.setItemClickListener(onItemInfoClickListener);

        mButtonReturn = (ImageButton) findViewById(R.id.return_button);
        mButtonReturn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                SdsSampleMessages.onBackRecognized();
            }
        });
        // Kept out of key focus; D-pad and Enter keys are handled in onKeyDown instead.
        mButtonReturn.setFocusable(false);

        // Starts with all state-driven widgets gone until the first onStateChanged; this must
        // follow the lookups above because hideAll dereferences each field.
        hideAll();
        setCallback();
        AILog.d(TAG, "onCreateView");
    }
    /**
     * Wires the gesture view to this screen; runs on create and again each time the view becomes
     * visible, after clearCallback has detached the listeners.
     */
    private void setCallback() {
        if (mCommonGestureView != null) {
            mCommonGestureView.setOnCountDownFinishListener(new CallCommonGestureTipView.CountDownFinishListener() {
                @Override
                public void onCountDownFinish(String number) {
                    // A countdown that runs out confirms in OUTCALL_CONFIRMING by sending 呼叫, and
                    // in CALL_REDIALING it sends 取消 to drop the redial; in any other state it does
                    // nothing. These are reported through reportUiInput with true, while the key
                    // handlers use reportUiAction.
                    if (getCurrentState() == ScreenState.OUTCALL_CONFIRMING) {
                        AILog.d(TAG, "finish count down : (" + number + ")");
                        SdsBrain.getInstance().sendUiInput("呼叫");
                        CountlyTracker.reportUiInput(true , PageConstants.PageIndicator.call , "呼叫" , "outCallConfirm");
                    } else if (getCurrentState() == ScreenState.CALL_REDIALING) {
                        AILog.d(TAG, "finish count down cancel");
                        SdsBrain.getInstance().sendUiInput("取消");
                        CountlyTracker.reportUiInput(true , PageConstants.PageIndicator.call , "取消" , "reDial");
                    }
                }
            });

            mCommonGestureView.setGestureListener(new CallCommonGestureTipView.GestureListener() {
                @Override
                public void onRightClick() {
                    // Gesture taps reuse the key handlers, so touch and D-pad act the same in
                    // every state.
                    onKeyEventRight(isFromInputDevice());
                }
                @Override
                public void onLeftClick() {
                    onKeyEventLeft(isFromInputDevice());
                }
            });
        }
    }
    /**
     * Passes null for both listeners while the view is not visible.
     */
    private void clearCallback() {
        if (mCommonGestureView!=null) {
            mCommonGestureView.setOnCountDownFinishListener(null);
            mCommonGestureView.setGestureListener(null);
        }
    }
    @Override
    public void onStart(Bundle bundle) {
        super.onStart(bundle);
        // This registration is paired with the unregistration in onStop and onDestroy.
        super.registerOutCallListener(this);
        AILog.d(TAG, "onStart");
    }

    @Override
    public void onResume(Bundle bundle) {
        super.onResume(bundle);
        AILog.d(TAG, "onResume");

        // Replays the last recognized text kept by CallManager, so returning to this screen shows
        // what was said; a null or empty string is skipped.
        String recStr = CallManager.getInstance().mRecStr;
        if (mCommRecordTipView!=null && !TextUtils.isEmpty(recStr)) {
            AILog.d(TAG , "latest recStr: " + recStr);
            mCommRecordTipView.onRecorderResult(recStr);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        AILog.d(TAG, "onPause");
    }

    @Override
    public Bundle onStop() {
        AILog.d(TAG, "onStop");
        super.onStop();
        super.unRegisterOutCallListener(this);
        return null;
    }

    @Override
    public void onDestroy() {
        AILog.d(TAG, "onDestroy");
        super.onDestroy();
        super.unRegisterOutCallListener(this);
        removeCallbacks(mExitDelayRunnable);
    }

    /**
     * Hides the six state-driven widgets; mCallOthersTipTextView and the return button are not
     * touched.
     */
    private void hideAll(){
        mCommRecordTipView.setVisibility(View.GONE);
        mContactMainInfoTextView.setVisibility(View.GONE);
        mContactSubInfoTextView.setVisibility(View.GONE);
        mCommonSelectorView.setVisibility(View.GONE);
        mCommonGestureView.setVisibility(View.GONE);
        mCallEndIconLayout.setVisibility(View.GONE);
    }

    @Override
    public void onStateChanged(ScreenState state) {
        AILog.i(TAG, "state:"+state);
        // Every state starts from all hidden, so each case lists only what it shows. Example:
        // SELECTING after OUTCALL_CONFIRMING hides the contact texts and the gesture view, then
        // shows the selector and the recorder tip.
        hideAll();

        switch (state) {
        case LOADING:
        case DIS:
            mCommRecordTipView.setVisibility(View.VISIBLE);
            break;

        case SELECTING:
        case MISSCALL:
            mCommonSelectorView.setVisibility(View.VISIBLE);
            mCommRecordTipView.setVisibility(View.VISIBLE);
            break;
        case OUTCALL_CONFIRMING:
            mCommRecordTipView.setVisibility(View.GONE);
            mContactMainInfoTextView.setVisibility(View.VISIBLE);
            mContactSubInfoTextView.setVisibility(View.VISIBLE);
            // The same gesture view serves outgoing and incoming confirmation; only the style
            // differs.
            mCommonGestureView.setStyle(R.style.OutgoingCallGestureStyle);
            mCommonGestureView.setVisibility(View.VISIBLE);
            break;
        case INCALL_CONFIRMING:
            mContactMainInfoTextView.setVisibility(View.VISIBLE);
            mContactSubInfoTextView.setVisibility(View.VISIBLE);
            mCommonGestureView.setStyle(R.style.IncomingCallGestureStyle);
            mCommonGestureView.setVisibility(View.VISIBLE);
            break;
        case OUTCALL_DAILING:
            // Hands the number last stored in the num field by startDial to the Bluetooth call
            // state machine, then shows the dialing texts.
            BtCommServiceConnector.getInstance().getCallFsm().dial(num);
            mContactMainInfoTextView.setVisibility(View.VISIBLE);
            mCallEndIconLayout.setVisibility(View.VISIBLE);
            break;
        case OFFHOOKED:
            // The call under way: who it is with, and the hang-up icon.
            mContactMainInfoTextView.setVisibility(View.VISIBLE);
            mCallEndIconLayout.setVisibility(View.VISIBLE);
            break;
        default:
            break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The parent handles the key first, and its result is returned unless the Back/Up branch
        // sets handled.
        boolean handled = super.onKeyDown(keyCode, event);
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
        case KeyEvent.KEYCODE_DPAD_UP:
            // Back and Up both ask the dialogue to exit and mark the key handled; Left and Right
            // do not change the returned value.
            if(event.getAction() == KeyEvent.ACTION_DOWN) {
                SdsBrain.getInstance().sendUiInput("退出");
                handled = true;
            }
            break;
        case KeyEvent.KEYCODE_DPAD_LEFT:
            onKeyEventLeft(isFromInputDevice());
            break;
        case KeyEvent.KEYCODE_DPAD_RIGHT:
            onKeyEventRight(isFromInputDevice());
            break;
        case KeyEvent.KEYCODE_ENTER:
            // 选择界面
            if(mCommonSelectorView.getVisibility() == View.VISIBLE){
                mCommonSelectorView.requestPageFocus(isFromInputDevice());
            }
            break;
        }
        return handled;
    }

    /**
     * Right means go ahead: confirm an outgoing call, page the selector, answer an incoming call,
     * or redial. All other states ignore it.
     */
    private void onKeyEventRight(boolean fromInputDevice) {
        AILog.d(TAG, "onKeyEventRight state ="+getCurrentState());
        switch (getCurrentState()) {
        case OUTCALL_CONFIRMING:
            // Stops the countdown before sending 呼叫 so that its finish callback cannot send a
            // second input.
            mCommonGestureView.stopCountDown();
            SdsBrain.getInstance().sendUiInput("呼叫");
            CountlyTracker.reportUiAction(PageIndicator.call , "呼叫" , "outCallConfirm");
            break;
        case SELECTING:
            mCommonSelectorView.onKeyRight(fromInputDevice);
            break;
        case INCALL_CONFIRMING:
            CallManager.getInstance().acceptCall();
            CountlyTracker.reportUiAction(PageIndicator.call,"接听","inCallConfirm");
            break;
        case CALL_REDIALING:
            mCommonGestureView.stopCountDown();
            SdsBrain.getInstance().sendUiInput("重拨");
            CountlyTracker.reportUiAction(PageIndicator.call,"重拨","reDial");
            break;
        default:
            break;

        }
    }

    /**
     * Left means back out: cancel a confirmation or redial, page the selector, or end the call
     * while dialing, ringing in or connected. Example: in INCALL_CONFIRMING it calls endCall on
     * the ringing call and reports inCallConfirm.
     */
    private void onKeyEventLeft(boolean fromInputDevice) {
        AILog.d(TAG, "onKeyEventLeft state ="+getCurrentState());
        switch (getCurrentState()) {
        case OUTCALL_CONFIRMING:
        case CALL_REDIALING:
            mCommonGestureView.stopCountDown();
            SdsBrain.getInstance().sendUiInput("取消");
            // Both states share this branch, so the state is read again to pick the tracking
            // label.
            if (getCurrentState() == ScreenState.CALL_REDIALING){
                CountlyTracker.reportUiAction(PageIndicator.call, "取消", "reDial");
            }else if (getCurrentState() == ScreenState.OUTCALL_CONFIRMING){
                CountlyTracker.reportUiAction(PageIndicator.call, "取消", "outCallConfirm");
            }
            break;
        case SELECTING:
            mCommonSelectorView.onKeyLeft(fromInputDevice);
            break;
        case OUTCALL_DAILING:
        case INCALL_CONFIRMING:
        case OFFHOOKED:
            AILog.d(TAG, "EndCall. onKeyEventLeft, state: " + getCurrentState() , LogLevel.RELEASE);
            CallManager.getInstance().endCall();
            if (getCurrentState() == ScreenState.INCALL_CONFIRMING){
                CountlyTracker.reportUiAction(PageIndicator.call, "取消", "inCallConfirm");
            }else if (getCurrentState() == ScreenState.OFFHOOKED){
                CountlyTracker.reportUiAction(PageIndicator.call, "取消", "offhookedHangup.gesture");
            }else if (getCurrentState() == ScreenState.OUTCALL_DAILING){
                CountlyTracker.reportUiAction(PageIndicator.call, "取消", "outCallDialing");
            }
            break;
        default:
            break;
        }
    }

    /**
     * Number last handed to startDial, read later by the delayed call runnable and by the
     * OUTCALL_DAILING state. The num locals in the action handlers below are separate variables.
     */
    String num;
    /* ~~~~~~~~~~~~~~~~~~sds~~~~~~~~~~ */
    @Override
    public void onDialAction(ContactInfo contactInfo) {
        super.onDialAction(contactInfo);
        // A dial action cancels any running countdown before the contact texts are filled in.
        mCommonGestureView.stopCountDown();
        AILog.d(TAG, "stopCountDown ");
        String num = getCallingNumber(contactInfo);
        AILog.d(TAG, "onDialAction, contactInfo:" + contactInfo+" ,number: "+num,LogLevel.RELEASE);
        mContactMainInfoTextView.setText(getCallingName(contactInfo));
        mContactSubInfoTextView.setText(getCallingSubInfo(contactInfo));
    }

    @Override
    public void onLoadingAction(String ttsStr) {
        super.onLoadingAction(ttsStr);
        mCommRecordTipView.setTextTips(ttsStr);
        AILog.d(TAG, "onLoadingAction text:" + ttsStr);
    }

    @Override
    public void onDisAction(String disStr) {
        super.onDisAction(disStr);
        mCommRecordTipView.setTextTips(disStr);
        AILog.d(TAG, "onDisAction text:" + disStr);
    }

    @Override
    public void onCallInConfirmAction(ContactInfo contactInfo) {
        super.onCallInConfirmAction(contactInfo);
        String num = getCallingNumber(contactInfo);
        AILog.d(TAG, "onCallInConfirmAction, contactInfo:" + contactInfo+" ,number: "+num,LogLevel.RELEASE);
        mContactMainInfoTextView.setText(getCallingName(contactInfo));
        mContactSubInfoTextView.setText(getCallingSubInfo(contactInfo));
    }

    @Override
    public void onSelectAction(List<BaseInfo> contactInfos) {
        super.onSelectAction(contactInfos);
        // Clears the selector's old pages before the adapter gets the new list, then jumps to the
        // first page.
        mCommRecordTipView.showRecognizedText();
        mCommonSelectorView.reset();
        mSelectorPagerAdapter.updateItems(contactInfos);
        mCommonSelectorView.showPage(0);
    }

    CommonSelectorLinearView.ItemClickListener onItemInfoClickListener = new CommonSelectorLinearView.ItemClickListener() {

        @SuppressWarnings({ "rawtypes", "unchecked" })
        @Override
        public void onItemInfoClick(BaseInfo info, int index) {
            // Expects the clicked item to be a ContactInfo with at least one phone entry; only the
            // first number is dialed.
            SdsSampleMessages.onPhoneRecognized(((ContactInfo) info).getPhoneInfos().get(0).getNumber());
        }
    };

    @Override
    public void onSelectIndexAction(UIAction action) {
        super.onSelectIndexAction(action);
        // Maps a spoken position on the current page to an index in the whole list, using the
        // current page, the page size and this page's item count, then selects it through
        // SdsSampleMessages.
        int currentPageIndex = mCommonSelectorView.getCurrentItem();
        int totalSizeForePage = mSelectorPagerAdapter.getPageSize();
        int totalSizeThisPage = mSelectorPagerAdapter.getPageItemCount(currentPageIndex);
        int realIndex = action.resolveFlatIndex(currentPageIndex, totalSizeForePage, totalSizeThisPage);
        AILog.d(TAG, "currentPageIndex: " + currentPageIndex + " ,totalSizeForePage:" + totalSizeForePage + " ,totalSizeThisPage:" + totalSizeThisPage+" ,realIndex:" + realIndex);
        SdsSampleMessages.selectItem(realIndex);
    }

    @Override
    public void onPageAction(UIAction action) {
        super.onPageAction(action);
        // Turns a page command into a target page from getTotalCount and the current item.
        int realIndex = action.resolveIndex(mCommonSelectorView.getTotalCount(), mCommonSelectorView.getCurrentItem());
        mCommonSelectorView.showPage(realIndex);
    }

    @Override
    public void onCountDownStartAction(ContactInfo contactInfo) {
        super.onCountDownStartAction(contactInfo);
        String num = getCallingNumber(contactInfo);
        AILog.d(TAG, "onCountDownStartAction, contactInfo:" + contactInfo+" ,number: "+num,LogLevel.RELEASE);
        // The number goes into the countdown and comes back in onCountDownFinish, where it is only
        // logged.
        mCommonGestureView.startCountDown(num);
        AILog.d(TAG, "startCountDown ("+num+")");
    }

    @Override
    public void onCallStartAction(ContactInfo contactInfo) {
        super.onCallStartAction(contactInfo);
    }

    @Override
    public void onCallDirectAction(ContactInfo contactInfo) {
        super.onCallDirectAction(contactInfo);
        String num = getCallingNumber(contactInfo);
        // A direct call skips confirmation and starts dialing at once.
        startDial(num);
        AILog.d(TAG, "onCallDirectAction, contactInfo:" + contactInfo+" ,number: "+num,LogLevel.RELEASE);
    }

    @Override
    public void onCallOffhookAction(ContactInfo contactInfo) {
        super.onCallOffhookAction(contactInfo);
    }

    @Override
    public void onCallEndAction(ContactInfo contactInfo, boolean isSuccess) {
        super.onCallEndAction(contactInfo, isSuccess);
        // Clears the sub-info first; success leaves the screen at once, while failure stays and
        // shows 呼叫失败 in its place.
        mContactSubInfoTextView.setText(null);
        if (isSuccess) {
            exit();
        } else {
            mContactSubInfoTextView.setText("呼叫失败");
        }
    }


    /**
     * Delayed exit; onMissCallAction and onDestroy remove any pending post of it.
     */
    private Runnable mExitDelayRunnable = new Runnable() {
        @Override
        public void run() {
            AILog.d(TAG, "onCallEndAction Delay Exit");
            exit();
        }
    };

    private void exit() {
        // Exits with an empty UIAction; onExitAction stops the countdown and lets
        // goToMainPageWhenExit decide whether to open the main page.
        onExitAction(new UIAction());
        AILog.d(TAG, "exit");
    }

    /* ~~~~~~~~~~~~~~~~~~sds~~~~~~~~~~ */

    @Override
    public void onMissCallAction(String disStr, List<BaseInfo> contactInfos) {
        super.onMissCallAction(disStr, contactInfos);

        // A missed-call list cancels any pending delayed exit, so the list stays up.
        removeCallbacks(mExitDelayRunnable);

        mCommRecordTipView.setTextTips(disStr);
        mCommonSelectorView.reset();
        mSelectorPagerAdapter.updateItems(contactInfos);
        mCommonSelectorView.showPage(0);
    }

    @Override
    public void onRecorderDetectVoice() {
        super.onRecorderDetectVoice();
        // Pauses the countdown while the user speaks so it cannot run out mid-utterance;
        // onRecorderStop resumes it in the same two states.
        if (getCurrentState() == ScreenState.OUTCALL_CONFIRMING || getCurrentState() == ScreenState.CALL_REDIALING) {
            mCommonGestureView.pauseCountDown();
            AILog.d(TAG, "pauseCountDown ");
        }
    }

    @Override
    public void onRecorderStop() {
        super.onRecorderStop();
        if (getCurrentState() == ScreenState.OUTCALL_CONFIRMING || getCurrentState() == ScreenState.CALL_REDIALING) {
            mCommonGestureView.resumeCountDown();
            AILog.d(TAG, "resumeCountDown ");
        }
        // The recording indicator stops in every state, not only during a countdown.
        mCommRecordTipView.stopRecording();
    }

    @Override
    public void onRecorderStart() {
        super.onRecorderStart();
        mCommRecordTipView.startRecording(true);

    }

    @Override
    public void onRecorderRms(float rmsdB) {
        super.onRecorderRms(rmsdB);
        mCommRecordTipView.setVolumeLevel(rmsdB);

    }

    @Override
    public void onRecorderError(int error) {
        super.onRecorderError(error);
        mCommRecordTipView.onRecorderError(error);
    }

    @Override
    public void onRecorderResult(String result) {
        super.onRecorderResult(result);
        mCommRecordTipView.onRecorderResult(result);
    }

    @Override
    public void onTTSContent(String content) {
        // Unlike the other recorder callbacks here, this override does not call super.
        mCommRecordTipView.onTtsContent(content);
    }

    @Override
    public void onTipCallDlgAction(UIAction action) {
        super.onTipCallDlgAction(action);
        // Only the two countdown states have a countdown to stop; any other state just logs a
        // warning.
        if (getCurrentState() == ScreenState.OUTCALL_CONFIRMING || getCurrentState() == ScreenState.CALL_REDIALING) {
            mCommonGestureView.stopCountDown();
            AILog.d(TAG, "stopCountDown ");
        } else {
            AILog.w(TAG, "current call state : "+getCurrentState()+" ,no count down.");
        }
    }

    @Override
    public void onExitAction(UIAction action) {
        super.onExitAction(action);
        mCommonGestureView.stopCountDown();
        // The parent decides from the action whether leaving should open the main page.
        if (super.goToMainPageWhenExit(action)) {
            CallManager.getInstance().getJumper().onMainAction(action);
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Listeners are attached only while the view is visible, so countdown finishes and
        // gestures from a hidden screen reach no handler here.
        if (visibility == VISIBLE) {
            setCallback();
        } else {
            clearCallback();
        }
    }

    private void startDial(String num) {
        // Stops any countdown so that it cannot send 呼叫 or 取消 once dialing has begun.
        mCommonGestureView.stopCountDown();
        this.num = num;

        // The number goes to CallManager and to the Bluetooth call state machine at once; the
        // system call follows 500 ms later.
        CallManager.getInstance().dial(this.num);
        BtCommServiceConnector.getInstance().getCallFsm().dial(this.num);

        postDelayed(new Runnable() {
            @Override
            public void run() {
                // Reads the num field when it runs, not when posted, so it uses whatever number is
                // stored by then.
                CallUtils.call(LauncherApplication.getAppContext(), CallScreenView.this.num);
            }
        }, 500);
        AILog.d(TAG, "startDial number=" + this.num);
    }

    @Override
    public void notifyViewFocus(boolean focused) {
        super.notifyViewFocus(focused);

        if (mCommonGestureView != null) {
            // Lets the gesture view recompute its own visibility whenever this screen's focus
            // changes.
            mCommonGestureView.updateGestureVisibility();
        }
    }

}
