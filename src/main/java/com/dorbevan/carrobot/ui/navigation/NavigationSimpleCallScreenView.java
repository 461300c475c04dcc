/*
 * Shows a compact call panel inside navigation, swapping which sub-layout is visible as the call
 * state reported by the base class changes: welcome text, one contact, a contact grid, or the
 * dialing panel. Callbacks from the base class fill these layouts with contact data. A bottom
 * view's height is resized to fit the grid. D-pad keys become confirm or cancel actions that
 * either send UI input strings to SdsBrain, move focus through the grid, or tell CallManager to
 * accept or end a call. A gesture tip view runs a count-down whose end sends an input that depends
 * on the state, and voice recording pauses and resumes that count-down. Every view field stays
 * null until onCreateView inflates the layout.
 */
package com.dorbevan.carrobot.ui.navigation;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.aibase.common.logger.LogLevel;
import com.dorbevan.ailbs.bean.BaseInfo;
import com.dorbevan.carrobot.LauncherApplication;
import com.dorbevan.carrobot.PageConstants;
import com.dorbevan.carrobot.R;
import com.dorbevan.carrobot.adapter.ContactListAdapter;
import com.dorbevan.carrobot.bean.ContactInfo;
import com.dorbevan.carrobot.bluetoothsync.BtCommServiceConnector;
import com.dorbevan.carrobot.bluetoothsync.le.BtLeCommServiceConnector;
import com.dorbevan.carrobot.countly.CountlyTracker;
import com.dorbevan.carrobot.custominput.CustomInputListener;
import com.dorbevan.carrobot.dialog.widget.CallPresenter;
import com.dorbevan.carrobot.sds.SdsBrain;
import com.dorbevan.carrobot.sds.SdsMessage;
import com.dorbevan.carrobot.sds.SdsSampleMessages;
import com.dorbevan.carrobot.sds.task.SdsMsgId;
import com.dorbevan.carrobot.sds.uiaction.UIAction;
import com.dorbevan.carrobot.ui.common.TimingView;
import com.dorbevan.carrobot.ui.screen.BaseCallScreenView;
import com.dorbevan.carrobot.ui.screen.manager.CallManager;
import com.dorbevan.carrobot.ui.wechat.WeChatCommonGestureTipView;
import com.dorbevan.util.CallUtils;
import com.dorbevan.util.CountDownHelper;
import com.dorbevan.util.FocusHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The base class supplies getCurrentState, the out-call listener registration and the on...Action
 * callbacks that are overridden below.
 */
public class NavigationSimpleCallScreenView extends BaseCallScreenView {

    private final static String TAG = NavigationSimpleCallScreenView.class.getSimpleName();

    /**
     * Only setVisibility fires these callbacks, and only when visibility really changes:
     * onCallStarted on becoming VISIBLE, and onCallEnded on becoming any other value.
     */
    public interface SimpleCallListener {
        public void onCallStarted();
        public void onCallEnded();
    }

    private ViewGroup rootView;

    /**
     * updateContacts clears this list and refills it with at most four entries. onMissCallAction
     * appends to it without clearing and without a cap.
     */
    private List<ContactInfo> contactList = new ArrayList<ContactInfo>();

    private View bottomView;

    private TextView welcomeTextView;

    private View singleContactLayout;
    private TextView singleNameTextView;
    private TextView singleNumTextView;

    private View multiContactsLayout;
    private TextView multiNameTextView;
    private GridView gridView;
    private ContactListAdapter contactAdapter;

    private View dialingLayout;
    private LinearLayout longDurationLayout;
    private TimingView durationView;
    private TextView mainInfoTextView;
    private ImageView inCallIconView;
    private WeChatCommonGestureTipView gestureTipView;

    /**
     * Sent with every CountlyTracker report from this view; it keeps navi_call unless
     * setPageIndicator replaces it.
     */
    private PageConstants.PageIndicator pageIndicator = PageConstants.PageIndicator.navi_call;
    /**
     * Assigned only in onCallDirectAction. It is read when the state becomes OUTCALL_DAILING and
     * by the delayed CallUtils.call.
     */
    private String callingNumber;

    private SimpleCallListener simpleCallListener;

    /**
     * Normal height of bottomView, applied in every state except a two-row contact grid.
     */
    private int tipViewHeight;
    /**
     * Taller height used when updateContacts lays out more than one grid row.
     */
    private int largeTipViewHeight;
    /**
     * Target height that refreshHeight applies to bottomView. updateContacts and onStateChanged
     * change it before calling refreshHeight.
     */
    private int currentHeight;

    public void setPageIndicator(PageConstants.PageIndicator pageIndicator) {
        this.pageIndicator = pageIndicator;
    }

    public NavigationSimpleCallScreenView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Heights are read once here, and currentHeight starts at the normal value so the first
        // refreshHeight has a defined target.
        tipViewHeight = getResources().getDimensionPixelSize(R.dimen.navi_tip_view_height);
        largeTipViewHeight = getResources().getDimensionPixelSize(R.dimen.navi_call_tip_view_large_height);
        currentHeight = tipViewHeight;
    }

    @Override
    public void onCreateView(Context context) {
        super.onCreateView(context);
        // Inflates the layout into this view itself. Every findViewById below depends on this
        // step.
        View.inflate(context, R.layout.navigateion_simplecall_view, this);
        rootView = (ViewGroup) findViewById(R.id.rootView);
        AILog.i(TAG, "root focus:" + rootView.requestFocus());
        // A tap anywhere on the panel sends the default result, the same action as the BACK and
        // DPAD_UP keys.
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SdsSampleMessages.sendDefaultResult();
            }
        });

        bottomView = findViewById(R.id.navi_call_bottom_view);

        welcomeTextView = (TextView) findViewById(R.id.navi_call_welcome_textview);

        singleContactLayout = findViewById(R.id.navi_call_single_contact_singlenum_layout);
        singleNameTextView = (TextView) singleContactLayout.findViewById(R.id.navi_call_single_contact_singlenum_name_info_textview);
        singleNumTextView = (TextView) singleContactLayout.findViewById(R.id.navi_call_single_contact_singlenum_num_info_textview);

        multiContactsLayout = findViewById(R.id.navi_call_multi_contacts_layout);
        multiNameTextView = (TextView) multiContactsLayout.findViewById(R.id.navi_call_contact_multi_name_info_textview);
        gridView = (GridView) multiContactsLayout.findViewById(R.id.navi_call_contactinfo_gridview);
        // A transparent selector hides the grid's default highlight, so only the item views' own
        // styling shows which entry is chosen.
        gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        // When the grid holds focus it would receive the key events itself. This listener passes
        // each ACTION_DOWN to onKeyDown so the grid behaves like the rest of the screen. Other
        // actions return false and are not consumed.
        gridView.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    return onKeyDown(keyCode, event);
                }
                return false;
            }
        });

        dialingLayout = findViewById(R.id.navi_call_dialing_layout);
        longDurationLayout = (LinearLayout) dialingLayout.findViewById(R.id.call_long_duration_layout);
        durationView = (TimingView) dialingLayout.findViewById(R.id.call_duration_view);
        // Each tick of the duration view goes to CallDurationListener, which shows the
        // long-duration layout after five seconds.
        durationView.setCallBack(new CallDurationListener());
        inCallIconView = (ImageView) dialingLayout.findViewById(R.id.navi_call_single_contact_incall_icon_imageview);
        mainInfoTextView = (TextView) dialingLayout.findViewById(R.id.call_contact_main_info_textview);
        gestureTipView = (WeChatCommonGestureTipView) dialingLayout.findViewById(R.id.call_gesture_view);
        // When the count-down ends in OUTCALL_CONFIRMING, it sends the same input the confirm key
        // sends. In CALL_REDIALING it sends the cancel input, so an unanswered redial prompt
        // cancels rather than redials. In any other state the end is only ignored.
        gestureTipView.setOnCountDownFinishListener(new CountDownHelper.CountDownListener() {
            @Override
            public void onFinished(String tag) {
                if (getCurrentState() == CallManager.ScreenState.OUTCALL_CONFIRMING) {
                    AILog.d(TAG, "finish count down : (" + tag + ")");
                    SdsBrain.getInstance().sendUiInput("\u547c\u53eb");
                    CountlyTracker.reportUiInput(true, pageIndicator, "\u547c\u53eb", "outCallConfirm");
                } else if (getCurrentState() == CallManager.ScreenState.CALL_REDIALING){
                    AILog.d(TAG, "finish count down cancel");
                    SdsBrain.getInstance().sendUiInput("\u53d6\u6d88");
                    CountlyTracker.reportUiInput(true, pageIndicator, "\u53d6\u6d88", "reDial");
                }
            }

            @Override
            public void onSecondsChanged(int tick) {
                gestureTipView.updateCountDownText(false, tick);
            }
        });

        contactAdapter = new ContactListAdapter(context);
        // Input typed through the adapter's custom input goes the same way as a tapped number: it
        // becomes a recognized phone input.
        contactAdapter.setInputListener(new CustomInputListener() {
            @Override
            public void onCustomInput(String input) {
                SdsSampleMessages.onPhoneRecognized(input);
            }
        });
        gridView.setAdapter(contactAdapter);
        // Tapping a grid item uses the first phone number of that contact. The precondition is
        // that every listed contact has at least one phone info, because get(0) throws on an empty
        // list.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ContactInfo info = (ContactInfo) contactAdapter.getItem(position);
                SdsSampleMessages.onPhoneRecognized(info.getPhoneInfos().get(0).getNumber());
            }
        });

        // Everything starts hidden. onStateChanged makes the panel visible again when the first
        // state arrives.
        hideAllViews();
        this.setVisibility(View.GONE);
        AILog.d(TAG, "onCreateView");
    }

    /**
     * Only SELECTING lets descendants take focus, so the grid can be navigated. Every other state
     * blocks focus inside rootView, so key events stay with this view. The grid still blocks its
     * own children, so it handles selection as a whole, moved by focusNext and focusPrevious.
     * Outside SELECTING, this view's own focusability is left as it was.
     */
    private void setFocusCondition(CallManager.ScreenState newState) {
        if (newState != CallManager.ScreenState.SELECTING) {
            rootView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        } else {
            this.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
            rootView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
            // The field is typed as View, and only a ViewGroup has descendant focusability, so the
            // cast is guarded.
            if (multiContactsLayout instanceof ViewGroup) {
                ((ViewGroup) multiContactsLayout).setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
            }
            gridView.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        }
    }

    @Override
    public void onStart(Bundle data) {
        super.onStart(data);
        // The listener is registered here and removed in onStop before super.onStop, so the
        // registration lasts exactly as long as the started phase.
        super.registerOutCallListener(NavigationSimpleCallScreenView.this);
    }

    @Override
    public Bundle onStop() {
        super.unRegisterOutCallListener(this);
        return super.onStop();
    }

    @Override
    public void onDestroy() {
        AILog.d(TAG, "onDestroy");
        super.onDestroy();
    }

    /**
     * 隐藏所有子视图
     */
    private void hideAllViews() {
        welcomeTextView.setVisibility(View.GONE);
        singleContactLayout.setVisibility(View.GONE);
        multiContactsLayout.setVisibility(View.GONE);
        dialingLayout.setVisibility(View.GONE);
        gestureTipView.setVisibility(View.GONE);
        longDurationLayout.setVisibility(View.GONE);
        inCallIconView.setVisibility(View.GONE);
    }

    @Override
    public void setVisibility(int visibility) {
        int oldVisibility = getVisibility();
        super.setVisibility(visibility);

        if (visibility != oldVisibility) {
            if (visibility == View.VISIBLE) {
                AILog.i(TAG, "call event start, enable swipe ", LogLevel.RELEASE);
                if (simpleCallListener != null) {
                   simpleCallListener.onCallStarted();
                }
            } else {
                AILog.i(TAG, "call event end, enable thumb ", LogLevel.RELEASE);
                if (simpleCallListener != null) {
                    simpleCallListener.onCallEnded();
                }
            }
        }
    }

    @Override
    public void onStateChanged(CallManager.ScreenState newState) {
        AILog.i(TAG, "state:" + newState);
        if (getVisibility() != VISIBLE) {
            this.setVisibility(View.VISIBLE);
        }
        hideAllViews();
        setFocusCondition(newState);
        if (newState != CallManager.ScreenState.SELECTING) {
            currentHeight = tipViewHeight;
        }
        refreshHeight();

        switch (newState) {
            case LOADING:
            case DIS:
                welcomeTextView.setVisibility(View.VISIBLE);
                break;
            case OUTCALL_CONFIRMING:
                dialingLayout.setVisibility(View.VISIBLE);
                // The outgoing style is applied before the tip view is shown, so it first appears
                // with the navigation gesture look.
                gestureTipView.setStyle(R.style.NaviOutgoingCallGestureStyle);
                gestureTipView.setVisibility(View.VISIBLE);
                break;
            case OFFHOOKED: {
                dialingLayout.setVisibility(View.VISIBLE);
                inCallIconView.setVisibility(View.VISIBLE);
                break;
            }
            // Dials callingNumber through the Bluetooth call state machine. The number is whatever
            // onCallDirectAction last stored, and null if it never ran.
            case OUTCALL_DAILING:
                BtCommServiceConnector.getInstance().getCallFsm().dial(callingNumber);
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_DPAD_UP:
                SdsSampleMessages.sendDefaultResult();
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                onCancelKey();
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                onConfirmKey();
                break;
            case KeyEvent.KEYCODE_ENTER: {
                // ENTER means something only while the grid is shown. In other states it is logged
                // and dropped.
                if (getCurrentState() == CallManager.ScreenState.SELECTING) {
                    clickFocusedItem();
                } else {
                    AILog.d(TAG, "ENTER, invalid event, ignore", LogLevel.RELEASE);
                }
                break;
            }

        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 显示当前通话的姓名
     */
    private void showCallingName(ContactInfo contactInfo) {
        mainInfoTextView.setText(getCallingName(contactInfo));
    }

    /**
     * 显示选择的联系人相关信息
     */
    private void showSelectContacts() {

        int contactsSize = contactList.size();
        if (contactsSize == 0) {
            AILog.e(TAG, "ERROR: showSelectContactsInfoUI, contactLists is empty。", LogLevel.RELEASE);
            return;
        }

        View view = null;
        if (contactsSize == 1) {
            view = singleContactLayout;

            ContactInfo info = contactList.get(0);
            singleNameTextView.setText(info.getName());
            singleNumTextView.setText(info.getPhoneInfos().get(0).getNumber());
        } else if (contactsSize > 1) {
            view = multiContactsLayout;

            if (hasDifferentContacts(contactList)) {
                multiNameTextView.setVisibility(View.GONE);
            } else {
                multiNameTextView.setVisibility(View.VISIBLE);
                multiNameTextView.setText(contactList.get(0).getName());
            }
        }

        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 判断联系人列表中是否有不同的联系人
     */
    private boolean hasDifferentContacts(List<ContactInfo> contactInfos) {
        ContactInfo preInfo = null;
        for (ContactInfo info : contactInfos) {
            if (preInfo != null) {
                if (!preInfo.equals(info)) {
                    return true;
                }
            } else {
                preInfo = info;
            }
        }
        return false;
    }

    // confirm 对应 KEYCODE_DPAD_RIGHT，业务为 "确定"
    private void onConfirmKey() {
        if (BtLeCommServiceConnector.getInstance().isConnected()) {
            return;
        }
        switch (getCurrentState()) {
            case OUTCALL_CONFIRMING:// 待发送电话. 按下右键：产生“呼叫”的语音识别结果
                // The count-down is stopped first, so its end handler cannot send a second input
                // after this one.
                gestureTipView.stopCountDown();
                SdsBrain.getInstance().sendUiInput("\u547c\u53eb");
                CountlyTracker.reportUiAction(pageIndicator, "\u547c\u53eb", "outCallConfirm");
                break;
            case SELECTING:
                // 联系人列表选择时，右键意味着切换至下一个条目
                focusNext();
                break;
            case INCALL_CONFIRMING://来电待接听
                // An incoming call is accepted through CallManager directly, not through an
                // SdsBrain input.
                CallManager.getInstance().acceptCall();
                CountlyTracker.reportUiAction(pageIndicator, "\u63a5\u542c", "inCallConfirm");
                break;
            case CALL_REDIALING://呼叫失败
                // 产生“重拨”的语音识别结果
                gestureTipView.stopCountDown();
                SdsBrain.getInstance().sendUiInput("\u91cd\u62e8");
                CountlyTracker.reportUiAction(pageIndicator, "\u91cd\u62e8", "reDial");
                break;
            case MISSCALL:
                // 产生“呼叫”的语音识别结果
                SdsBrain.getInstance().sendUiInput("\u547c\u53eb");
                CountlyTracker.reportUiAction(pageIndicator, "\u547c\u53eb", "missCall");
                break;
            default:
                break;
        }
    }

    // cancel 对应 KEYCODE_DPAD_LEFT，业务为 "取消"
    private void onCancelKey() {
        if (BtLeCommServiceConnector.getInstance().isConnected()) {
            return;
        }
        switch (getCurrentState()) {
            case OUTCALL_CONFIRMING:// 待发送电话. 按下左键:产生“取消”的语音识别结果
            case CALL_REDIALING:
                gestureTipView.stopCountDown();
                SdsBrain.getInstance().sendUiInput("\u53d6\u6d88");
                // The two states share the cancel input. The report tag is chosen by reading the
                // state again.
                if (getCurrentState() == CallManager.ScreenState.CALL_REDIALING) {
                    CountlyTracker.reportUiAction(pageIndicator, "\u53d6\u6d88", "reDial");
                } else if (getCurrentState() == CallManager.ScreenState.OUTCALL_CONFIRMING) {
                    CountlyTracker.reportUiAction(pageIndicator, "\u53d6\u6d88", "outCallConfirm");
                }
                break;
            case SELECTING:
                // 联系人列表选择时，左键意味着切换至上一个条目
                focusPrevious();
                break;
            case OUTCALL_DAILING:
            case OFFHOOKED:
            case INCALL_CONFIRMING://正在拨，通话中和来电待接听，按下左键: 结束通话
                AILog.d(TAG, "EndCall. onKeyEventLeft, state: " + getCurrentState(), LogLevel.RELEASE);
                // The call is ended first, and the report tag is then chosen by reading the state
                // again.
                CallManager.getInstance().endCall();

                if (getCurrentState() == CallManager.ScreenState.INCALL_CONFIRMING) {
                    CountlyTracker.reportUiAction(pageIndicator, "\u53d6\u6d88", "inCallConfirm");
                } else if (getCurrentState() == CallManager.ScreenState.OFFHOOKED) {
                    CountlyTracker.reportUiAction(pageIndicator, "\u53d6\u6d88", "offhookedHangup.gesture");
                } else if (getCurrentState() == CallManager.ScreenState.OUTCALL_DAILING) {
                    CountlyTracker.reportUiAction(pageIndicator, "\u53d6\u6d88", "outCallDialing");
                }
                break;
            case MISSCALL:
                // 未接来电：按下左键:产生“取消”的语音识别结果
                SdsBrain.getInstance().sendUiInput("\u53d6\u6d88");
                CountlyTracker.reportUiAction(pageIndicator, "\u53d6\u6d88", "missCall");
                break;
            default:
                break;
        }
    }

    @Override
    public void onDialAction(ContactInfo contactInfo) {
        super.onDialAction(contactInfo);
        gestureTipView.stopCountDown();
        AILog.d(TAG, "stopCountDown ");
        String number = getCallingNumber(contactInfo);
        AILog.d(TAG, "onDialAction, contactInfo:" + contactInfo + " ,number: " + number,  LogLevel.RELEASE);
        mainInfoTextView.setText(getCallingName(contactInfo));
    }

    @Override
    public void onLoadingAction(String voice) {
        super.onLoadingAction(voice);
        welcomeTextView.setText(voice);
    }

    @Override
    public void onDisAction(String voice) {
        super.onDisAction(voice);
        welcomeTextView.setText(voice);
    }

    @Override
    public void onCallInConfirmAction(ContactInfo contactInfo) {
        // The caller's name is written to the dialing panel. The number is only logged.
        super.onCallInConfirmAction(contactInfo);
        String number = getCallingNumber(contactInfo);
        AILog.d(TAG, "onCallInConfirmAction, contactInfo:" + contactInfo + " ,number: " + number,  LogLevel.RELEASE);
        mainInfoTextView.setText(getCallingName(contactInfo));
    }

    @Override
    public void onSelectAction(List<BaseInfo> contactInfos) {
        super.onSelectAction(contactInfos);
        updateContacts(contactInfos);
        showSelectContacts();
    }

    /**
     * Each BaseInfo is cast to ContactInfo, so any other subtype throws ClassCastException. The
     * size check runs before each add, which caps the list at four. Example: six inputs keep the
     * first four, giving two rows of two columns.
     */
    private void updateContacts(List<BaseInfo> contactInfos) {
        contactList.clear();
        ContactInfo contactInfo;
        for (BaseInfo info : contactInfos) {
            contactInfo = (ContactInfo) info;
            if (contactList.size() >= 4) {
                break;
            }
            contactList.add(contactInfo);
        }

        boolean hasDiffContacts = hasDifferentContacts(contactList);
        // The cast assumes the grid sits inside a RelativeLayout.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) gridView.getLayoutParams();

        int numColumns = 0;
        int rows = 0;
        int margin = 0;

        int contactsSize = contactList.size();
        // One or two contacts give one row. Three or four give two rows. Both cases use two
        // columns and the small side margin. An empty list also gives one row.
        if (contactsSize <= 2) {
            rows = 1;
            margin = getResources().getDimensionPixelSize(R.dimen.navi_call_grid_view_small_margin_left);
            numColumns = 2;
        } else if (contactsSize <= 4) {
            rows = 2;
            margin = getResources().getDimensionPixelSize(R.dimen.navi_call_grid_view_small_margin_left);
            numColumns = 2;
        } else {
            rows = 1;
        }
        gridView.setNumColumns(numColumns);
        params.leftMargin = margin;
        params.rightMargin = margin;

        gridView.setLayoutParams(params);

        // 监听是否数据到达，用于初始化在个数大于1时的默认焦点
        contactAdapter.setData(contactList, hasDiffContacts, new ContactListAdapter.OnDataShownListener() {
            @Override
            public void onDataShown() {
                AILog.d(TAG, "onItemLoaded");
                NavigationSimpleCallScreenView.this.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        boolean isInputDevConnected = FocusHelper.isInputDeviceConnected();
                        AILog.d(TAG, "onItemLoaded, inputdev Connected:" + isInputDevConnected);
                        if (isInputDevConnected) {
                            NavigationSimpleCallScreenView.this.initFocus();
                        }
                    }
                }, 50);
            }
        });

        // Example: three contacts give two rows, so the taller height applies. Two contacts keep
        // the normal height.
        if (rows > 1) {
            currentHeight = largeTipViewHeight;
        } else {
            currentHeight = tipViewHeight;
        }
        refreshHeight();
    }

    /**
     * The layout params are reassigned only when the height differs, so an unchanged height does
     * not request another layout pass.
     */
    private void refreshHeight() {
        ViewGroup.LayoutParams params = bottomView.getLayoutParams();
        if (params.height != currentHeight) {
            params.height = currentHeight;
            bottomView.setLayoutParams(params);
        }
        AILog.d(TAG, "refreshHeight, mCurrentHeight: " + currentHeight);
    }


    @Override
    public void onSelectIndexAction(UIAction action) {
        super.onSelectIndexAction(action);

        int index = action.resolveFlatIndex(0, contactList.size(), contactList.size());
        AILog.d(TAG, "realIndex: " + index);

        SdsMessage msg = new SdsMessage();
        msg.setMsgId(SdsMsgId.MSG_ITEM_SEL);
        JSONObject params = new JSONObject();
        // put with a fixed key and an int value is not expected to fail. The catch only satisfies
        // the checked exception and sends the message anyway.
        try {
            params.put("index", index);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        msg.setData(params);
        SdsBrain.getInstance().dispatchMessage(msg);
    }

    @Override
    public void onCountDownStartAction(ContactInfo contactInfo) {
        super.onCountDownStartAction(contactInfo);
        String number = getCallingNumber(contactInfo);
        // The tip view counts down for 9000 ms. Each tick lands in onSecondsChanged, and the end
        // lands in onFinished, which acts by state.
        gestureTipView.startCountDownWithDuration(number, 9000);
        AILog.d(TAG, "onCountDownStartAction, contactInfo:" + contactInfo + " ,number: " + number,  LogLevel.RELEASE);
    }

    @Override
    public void onCallStartAction(ContactInfo contactInfo) {
        super.onCallStartAction(contactInfo);
    }

    @Override
    public void onCallOffhookAction(ContactInfo contactInfo) {
        super.onCallOffhookAction(contactInfo);
        mainInfoTextView.setText(getCallingName(contactInfo));
        durationView.start();
    }

    @Override
    public void onCallEndAction(ContactInfo contactInfo, boolean missCall) {
        super.onCallEndAction(contactInfo, missCall);
        durationView.setText(null);

        CallPresenter.getInstance().dismissCallScreen();
    }

    @Override
    public void onMissCallAction(String voice, List<BaseInfo> contactInfos) {
        super.onMissCallAction(voice, contactInfos);
        ContactInfo contactInfo = (ContactInfo) contactInfos.get(contactInfos.size() - 1);
        contactList.add(contactInfo);
        showCallingName(contactInfo);
    }

    @Override
    public void onCallDirectAction(ContactInfo contactInfo) {
        super.onCallDirectAction(contactInfo);
        gestureTipView.stopCountDown();
        String number = getCallingNumber(contactInfo);
        CallManager.getInstance().dial(number);
        callingNumber = number;
        BtCommServiceConnector.getInstance().getCallFsm().dial(callingNumber);
        postDelayed(new Runnable() {
            @Override
            public void run() {
                CallUtils.call(LauncherApplication.getInstance(), callingNumber);
            }
        }, 500);
        AILog.d(TAG, "onCallDirectAction, contactInfo:" + contactInfo + " ,number: " + number,  LogLevel.RELEASE);
    }

    @Override
    public void onRecorderDetectVoice() {
        super.onRecorderDetectVoice();
        if (getCurrentState() == CallManager.ScreenState.OUTCALL_CONFIRMING
                || getCurrentState() == CallManager.ScreenState.CALL_REDIALING) {
            gestureTipView.pauseCountDown();
            AILog.d(TAG, "pauseCountDown ");
        }
    }

    @Override
    public void onRecorderStop() {
        super.onRecorderStop();
        if (getCurrentState() == CallManager.ScreenState.OUTCALL_CONFIRMING
                || getCurrentState() == CallManager.ScreenState.CALL_REDIALING) {
            gestureTipView.resumeCountDown();
            AILog.d(TAG, "resumeCountDown ");
        }
    }

    @Override
    public void onTTSContent(String content) {}

    @Override
    public void onTipCallDlgAction(UIAction action) {
        super.onTipCallDlgAction(action);
        if (getCurrentState() == CallManager.ScreenState.OUTCALL_CONFIRMING
                || getCurrentState() == CallManager.ScreenState.CALL_REDIALING) {
            gestureTipView.stopCountDown();
            AILog.d(TAG, "stopCountDown ");
        } else {
            AILog.w(TAG, "current call state : " + getCurrentState() + " ,no count down.");
        }
    }

    @Override
    public void onExitAction(UIAction action) {
        super.onExitAction(action);
        this.setVisibility(View.GONE);
        gestureTipView.stopCountDown();
    }

    public void setSimpleCallListener(SimpleCallListener listener) {
        this.simpleCallListener = listener;
    }

    /**
     * Moves the selection forward and wraps at the end. Example: with three items and position 2
     * selected, 3 exceeds 2, so the selection returns to 0. With nothing selected, AdapterView
     * reports -1, so the next index is 0. getChildAt takes a child index, which matches the
     * position while every item is on screen.
     */
    private void focusNext() {
        AdapterView adapterView = gridView;
        int length = adapterView.getAdapter().getCount();
        if (length > 0) {
            int focusIndex = adapterView.getSelectedItemPosition() + 1;
            if (focusIndex > length - 1) {
                focusIndex = 0;
            }

            AILog.i(TAG, "nextFocus, focusIndex:" + focusIndex + ", total:" + length);
            adapterView.setSelection(focusIndex);
            View child = adapterView.getChildAt(focusIndex);
            if (child != null) {
                boolean focused = child.requestFocusFromTouch();
                AILog.i(TAG, "nextFocus, focusIndex:" + focusIndex + ", total:" + length + " ,child:" + child + ",b:" + focused
                        + ",isFocusableInTouchMode:" + child.isFocusableInTouchMode()+",isSelect:"+child.isSelected());
            }

        }
    }

    /**
     * Moves the selection backward and wraps at the start. Example: with three items and position
     * 0 selected, -1 becomes 2. With nothing selected, -1 becomes -2, which also wraps to the last
     * item.
     */
    private void focusPrevious() {
        GridView adapterView = gridView;
        int totalCount = adapterView.getAdapter().getCount();
        if (totalCount > 0) {
            int focusIndex = adapterView.getSelectedItemPosition() - 1;
            if (focusIndex < 0) {
                focusIndex = totalCount - 1;
            }

            AILog.i(TAG, "prevFocus, focusIndex:" + focusIndex + ", total:" + totalCount);
            adapterView.setSelection(focusIndex);
            View child = adapterView.getChildAt(focusIndex);
            if (child != null) {
                boolean focused = child.requestFocusFromTouch();
                AILog.i(TAG, "prevFocus, focusIndex:" + focusIndex + ", total:" + totalCount + " ,child:" + child + ",b:" + focused
                        + ",isFocusableInTouchMode:" + child.isFocusableInTouchMode()+",isSelect:"+child.isSelected());
            }
        }
    }

    /**
     * 初始化联系人列表的默认焦点
     */
    private void initFocus() {
        if (gridView.getAdapter().getCount() > 0) {
            gridView.requestFocusFromTouch();
            gridView.setSelection(0);
            AILog.i(TAG, "initFocus");
            if (gridView.getChildCount() > 0) {
                View child = gridView.getChildAt(0);
                if (child != null && child.getVisibility() == View.VISIBLE) {
                    boolean focused = child.requestFocusFromTouch();
                    AILog.i(TAG, "initFocus requestFocus:" + focused
                            + ",isFocusableInTouchMode:" + child.isFocusableInTouchMode()
                            + ",visible:" + child.getVisibility()
                            + ",isFocus:" + child.isFocusable()
                            + ",isSelect:" + child.isSelected());
                }

                AILog.i(TAG, "initFocus " + child);
            }
        }
    }

    /**
     * 点击当前选中的项
     */
    private void clickFocusedItem() {
        GridView adapterView = gridView;
        int totalCount = adapterView.getAdapter().getCount();
        if (totalCount > 0) {
            View selectedView = adapterView.getSelectedView();
            if (selectedView != null) {
                selectedView.callOnClick();
            }
            AILog.i(TAG, "clickFocus, selectedView:" + selectedView);
        }
    }

    @Override
    public void notifyViewFocus(boolean focused) {
        super.notifyViewFocus(focused);
        // 刷新手势识别的图标
        if (gestureTipView != null) {
            gestureTipView.refreshIcons();
        }
    }

    /**
     * The long-duration layout is shown only after more than 5000 ms of call time. Example: 5000
     * keeps it hidden, and 5001 shows it.
     */
    class CallDurationListener implements TimingView.TickListener {

        @Override
        public void onTick(long milliSecond) {
            if (milliSecond > 5000) {
                longDurationLayout.setVisibility(View.VISIBLE);
            } else {
                longDurationLayout.setVisibility(View.GONE);
            }
        }
    }

}
