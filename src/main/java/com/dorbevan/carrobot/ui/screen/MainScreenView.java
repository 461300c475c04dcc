/*
 * Runs the home screen: a direction view, a main view, a status tip bar and a wifi-display
 * shortcut, whose entry animation plays once, plus a ViewStub inflated on demand that holds the
 * version-upgrade panel. MainManager callbacks move the screen between IDLE and VERSION; in
 * VERSION, arrow and back keys and recorder events are forwarded to the upgrade panel. onResume
 * starts the WeChat presenter, the FM listener, the edog and road-info features and a check for a
 * pending upgrade push; onPause undoes most of that, onStop detaches the presenter and cancels the
 * delayed stub load, and onDestroy releases the services, NetUtil and the MainManager
 * registration. Back needs two presses within two seconds before it is reported unhandled.
 */
package com.dorbevan.carrobot.ui.screen;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.aibase.common.logger.LogLevel;
import com.dorbevan.aibase.phone.DeviceUtil;
import com.dorbevan.carrobot.LauncherApplication;
import com.dorbevan.carrobot.R;
import com.dorbevan.carrobot.bean.WeChatIncomingMsgInfo;
import com.dorbevan.carrobot.countly.CountlyTracker;
import com.dorbevan.carrobot.countly.EventNameMapper;
import com.dorbevan.carrobot.dialog.widget.WeChatPresenter;
import com.dorbevan.carrobot.notification.PushMessage;
import com.dorbevan.carrobot.notification.registry.MessageRegistry;
import com.dorbevan.carrobot.notification.registry.TypedMessage;
import com.dorbevan.carrobot.sds.SdsBrain;
import com.dorbevan.carrobot.sds.SdsSampleMessages;
import com.dorbevan.carrobot.sds.uiaction.UIAction;
import com.dorbevan.carrobot.sds.uiaction.UIActionDispatcher;
import com.dorbevan.carrobot.tts.TTSManager;
import com.dorbevan.carrobot.tts.bean.TTSInfo;
import com.dorbevan.carrobot.ui.main.AnimationPlayer;
import com.dorbevan.carrobot.ui.main.DirectionView;
import com.dorbevan.carrobot.ui.main.VersionUpdateConfirmView;
import com.dorbevan.carrobot.ui.screen.manager.FmManager;
import com.dorbevan.carrobot.ui.screen.manager.MainManager;
import com.dorbevan.carrobot.ui.screen.manager.MicManager;
import com.dorbevan.carrobot.ui.screen.manager.WeChatManager;
import com.dorbevan.carrobot.ui.screenfragment.Page;
import com.dorbevan.carrobot.ui.statusbar.MainStatusTipView;
import com.dorbevan.carrobot.ui.systembar.MainView;
import com.dorbevan.carrobot.upgrade.UpgradeServiceConnector;
import com.dorbevan.carrobot.wechat.utils.WxIncomingMsgQueue;
import com.dorbevan.util.NetUtil;
import com.dorbevan.util.PrefHelper;

import java.util.HashMap;
import java.util.Map;

public class MainScreenView extends BaseScreenView implements MainManager.MainListener {
    private static final String TAG = MainScreenView.class.getSimpleName();
    private Context mContext;
    /**
     * VERSION means the upgrade panel is on screen; the state changes only through
     * notifyScreenStateChange, from onVersionUpgrade and onBackHome.
     */
    private enum ScreenState {
        IDLE,
        VERSION
    };

    /**
     * Separate log tag used only to time startup.
     */
    private static final String TAGSTARTTIME = "StartTimeCount";

    private ScreenState mScreenState = ScreenState.IDLE;

    private DirectionView mDirectionView;
    private MainStatusTipView mMainStatusTipView;
    private ViewStub mMainViewStub;
    private MainView mMainView;

    /**
     * Back presses seen inside the current two-second window; onKeyDown keeps it at 0 or 1.
     */
    private int mBackclickTimes = 0;
    private AnimationPlayer mainInitAnim;
    private View llWifiDisplay;
    private ImageView ivWifiDisplay;
    private TextView tvWifiDisplayText;
    /**
     * Posted with a delay on the first animation play; onStop removes it if it has not run yet.
     */
    private Runnable mLoadViewStubRunnable = new Runnable() {
        @Override
        public void run() {
            AILog.d(TAG, "LoadViewStubRunnable");
            initViewStub();
        }
    };

    /**
     * Null until initViewStub inflates the stub; the VERSION-state paths use it without a null
     * check, relying on onVersionUpgrade having called initViewStub first.
     */
    private VersionUpdateConfirmView mVersionUpdateView;

    public MainScreenView(Context context) {
        super(context);
    }

    public MainScreenView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MainScreenView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void notifyScreenStateChange(ScreenState state) {
        mScreenState = state;
        // Any state other than VERSION stops the panel's countdown, even when the state was
        // already IDLE; entering VERSION does not start it, only onStartCountDown does.
        if (mScreenState != ScreenState.VERSION && mVersionUpdateView != null) {
            mVersionUpdateView.stopCountDown();
        }
    }

    private ScreenState getScreenState() {
        return mScreenState;
    }

    @Override
    public void onCreateView(Context context) {
        Log.i(TAGSTARTTIME, "MainScreenView.onCreateView() start");
        long t1 = System.currentTimeMillis();
        View.inflate(context, R.layout.screen_main_view, this);
        long t2 = System.currentTimeMillis();
        AILog.d(TAG, "inflate view cost: " + (t2 - t1));
        // mContext keeps the application context, which later serves preferences, toasts, NetUtil
        // and the upgrade connector.
        mContext = context.getApplicationContext();
        mDirectionView = (DirectionView) findViewById(R.id.main_direction_view);
        mMainView = (MainView) findViewById(R.id.main_view);

        mMainStatusTipView = (MainStatusTipView) findViewById(R.id.main_status_tip_view);

        llWifiDisplay = findViewById(R.id.ll_wifi_display);
        ivWifiDisplay = (ImageView)findViewById(R.id.iv_wifi_display);
        tvWifiDisplayText = (TextView)findViewById(R.id.tv_wifi_display_text);

        // All six views share one listener, which tells them apart by identity.
        mDirectionView.setOnClickListener(onClickListener);
        mMainView.setOnClickListener(onClickListener);
        mMainStatusTipView.setOnClickListener(onClickListener);

        llWifiDisplay.setOnClickListener(onClickListener);
        ivWifiDisplay.setOnClickListener(onClickListener);
        tvWifiDisplayText.setOnClickListener(onClickListener);

        // The preference flag picks the shortcut's meaning: while it is set, a tap opens help and
        // clears it (see the click listener), so for example the first tap shows help and later
        // taps launch wifi display.
        if (PrefHelper.isWifiDisplayHelp(LauncherApplication.getContext())){
            ivWifiDisplay.setImageResource(R.drawable.ic_home_display_help);
            tvWifiDisplayText.setText(R.string.wifi_display_help);
        }else{
            ivWifiDisplay.setImageResource(R.drawable.ic_com_display);
            tvWifiDisplayText.setText(R.string.wifi_display_show);
        }

        // Animators are only built here; initAnim plays them from onResume.
        ObjectAnimator direcAinm = mDirectionView.createSlideInAnimator();
        ObjectAnimator mainViewAim = mMainView.createCenterLayoutAnim();
        ValueAnimator statusTipAnim = mMainStatusTipView.createEnterAnimator();

        mainInitAnim = new AnimationPlayer();
        mainInitAnim.setAnimators(direcAinm, mainViewAim, statusTipAnim);

        // On the first play, inflating the upgrade stub waits 5 * 1000 = 5000 ms; otherwise it
        // happens at once. onVersionUpgrade can force it earlier, since initViewStub runs only
        // once.
        if (mainInitAnim.isFirstPlay()) {
            postDelayed(mLoadViewStubRunnable, 5 * 1000);
        } else {
            initViewStub();
        }
        long end = System.currentTimeMillis();
        AILog.d(TAG, "onCreateView cost1: " + (end - t1));
        // Registration is undone in onDestroy.
        MainManager.getInstance().registerListener(this);
        end = System.currentTimeMillis();
        AILog.d(TAG, "onCreateView cost2: " + (end - t1));
    }

    private void initViewStub() {
        // The null check makes inflation, the NetUtil init and the signal listener registration
        // happen once per view; onDestroy releases the NetUtil side.
        if (mMainViewStub == null) {
            AILog.d(TAG, "initViewStub");
            mMainViewStub = (ViewStub) findViewById(R.id.main_viewstub);
            mMainViewStub.inflate();
            mVersionUpdateView = (VersionUpdateConfirmView) findViewById(R.id.main_version_upgrade);
            NetUtil.getInstance().init(mContext);
            NetUtil.getInstance().registerSignalListener();
        }
    }

    private void initAnim() {
        // Views are moved to their start positions before play so the animation brings them in
        // from there; after the first play nothing happens.
        if (mainInitAnim != null && mainInitAnim.isFirstPlay()) {
            mDirectionView.moveOffScreen();
            mMainView.makeTransparent();
            mMainStatusTipView.prepareEnterAnimation();
            mainInitAnim.play();
        }
    }

    @Override
    public void onStart(Bundle param) {
        AILog.d(TAG, "onStart");
        super.registerFMListener();
    }

    @Override
    public void onResume(Bundle param) {
        AILog.d(TAG, "onResume");
        // Re-enables the Enter wake-up key that onKeyDown switches off after each use.
        super.acceptKeycodeEvent();
        initAnim();

        // The presenter gets this view as a holder here and loses it in onStop, while start and
        // pause pair across onResume and onPause.
        WeChatPresenter.getInstance().addHolder(this);
        WeChatPresenter.getInstance().start();

        super.queryPlayingInBackgroundMusic();

        // If recording is already under way on resume, the wake-up tip is shown now rather than
        // waiting for onRecorderStart.
        if (MicManager.getInstance().isRecording()) {
            changeToRecordingState();
        }

        boolean isEDogState = PrefHelper.isWatchDogStateOn(mContext);
        boolean isRoadState = PrefHelper.isRoadStateOn(mContext);
        // The service is created if either feature is on, then each feature is started or stopped
        // on its own flag; e.g. edog on and road off creates the service, starts edog and stops
        // road info.
        if (isEDogState || isRoadState) {
            super.createEDogService(true);
            if (isEDogState) {
                AILog.d(TAG, "Start edog");
                super.startKaolaEdog();
            } else {
                super.stopKaolaEdog();
            }
            if (isRoadState) {
                super.startRoadInfo();
            } else {
                super.stopRoadInfo();
            }
        }

        FmManager.getInstance().registerListener(mFMinMainListener);
        // Checked on every resume.
        checkVersionUpgrade();
        mMainStatusTipView.onResume();
        // Focus is requested so key events reach this view's onKeyDown.
        requestFocus();
    }

    @Override
    public void onPause() {
        AILog.d(TAG, "onPause");

        WeChatPresenter.getInstance().pause();
        FmManager.getInstance().unRegisterListener(mFMinMainListener);

        boolean isEDogState = PrefHelper.isWatchDogStateOn(mContext);
        boolean isRoadState = PrefHelper.isRoadStateOn(mContext);
        // Teardown happens only when a flag is on, mirroring onResume; with both off, onResume
        // started nothing.
        if (isEDogState || isRoadState) {
            super.destroyEDogService(false);
            super.stopKaolaEdog();
            super.stopRoadInfo();
            TTSManager.getInstance().clear(TTSInfo.TTSType.EDogType);
        }
        mMainStatusTipView.onPause();
    }

    @Override
    public Bundle onStop() {
        AILog.d(TAG, "onStop");
        WeChatPresenter.getInstance().removeHolder(this);
        WeChatPresenter.getInstance().stop();
        // If the screen stops within the 5000 ms delay, the stub is not inflated until
        // onVersionUpgrade asks for it.
        removeCallbacks(mLoadViewStubRunnable);
        super.unRegisterFSMListener();
        return null;
    }

    @Override
    public void onDestroy() {
        AILog.d(TAG, "onDestroy");
        // Unlike onPause, teardown here ignores the preference flags.
        super.destroyEDogService(false);
        super.stopKaolaEdog();
        super.stopRoadInfo();
        TTSManager.getInstance().clear(TTSInfo.TTSType.EDogType);
        NetUtil.getInstance().unregisterSignalListener();
        NetUtil.getInstance().destroy();
        MainManager.getInstance().unRegisterListener(this);
    }

    @Override
    protected void updateMusicInfo(String title, String artist, String path) {
        mMainStatusTipView.updateMusicTip(title, artist, path);
    }

    @Override
    protected void updateMusicProcess(float process) {
        mMainStatusTipView.setMusicProgress(process);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        AILog.d(TAG, "onKeyDown:" + keyCode + " , state:" + getScreenState());
        boolean handled = true;
        // The result from super is ignored. handled stays true except for the second back press
        // within the 2 s window.
        super.onKeyDown(keyCode, event);
        // Order of checks: a showing WeChat widget takes every key; otherwise keys are dropped
        // when the screen is IDLE and not recording; the switch runs only while recording or in
        // VERSION.
        if (WeChatPresenter.getInstance().isWidgetShowing()) {
            // 处理WeChat事件
            WeChatPresenter.getInstance().onKeyDown(keyCode, event);
        } else if (!MicManager.getInstance().isRecording()
                && getScreenState() == ScreenState.IDLE) {
            AILog.e(TAG, "wakeup voice disable, ignore", LogLevel.RELEASE);
        } else {
            switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (getScreenState() == ScreenState.VERSION) {
                    mVersionUpdateView.onKeyDown(keyCode, event);

                } else if (KeyEvent.KEYCODE_BACK == keyCode) {
                    // Trace: first press sets the count to 1, shows a toast and schedules a reset
                    // after 2000 ms; a second press before the reset clears the count and returns
                    // false. After the reset the next press again counts as the first.
                    if (mBackclickTimes < 1) {
                        mBackclickTimes++;
                        Toast.makeText(mContext.getApplicationContext(),
                                mContext.getString(R.string.toastmsg_exit),
                                Toast.LENGTH_SHORT).show();
                        // The Handler binds to the looper of the thread delivering the key event.
                        Handler h = new Handler();
                        h.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                mBackclickTimes = 0;
                            }
                        }, 2 * 1000);
                    } else if (mBackclickTimes >= 1) {
                        mBackclickTimes = 0;
                        handled = false;
                    }
                }
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                if (getScreenState() == ScreenState.VERSION) {
                    mVersionUpdateView.onKeyDown(keyCode, event);
                }

                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (getScreenState() == ScreenState.VERSION) {
                    mVersionUpdateView.onKeyDown(keyCode, event);
                }
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (getScreenState() == ScreenState.VERSION) {
                    mVersionUpdateView.onKeyDown(keyCode, event);
                }
                break;
            case KeyEvent.KEYCODE_ENTER:
                // One Enter press sends a single input to SdsBrain, then further Enter presses are
                // ignored until the key is accepted again, as onResume does.
                if (super.isAcceptKeycodeEvent()) {
                    SdsBrain.getInstance().sendEnterInput();
                    super.tmpRejectKeycodeEvent();
                    AILog.i(TAG, "识别到了唤醒");
                } else {
                    AILog.w(TAG, "忽略唤醒事件");
                }
                break;
            default:
                break;
            }
        }
        return handled;
    }

    @Override
    public void onRecorderRms(float rms) {
    }

    private void changeToRecordingState() {
        mMainStatusTipView.showWakeupTip();
    }

    @Override
    public void onRecorderStart() {
        changeToRecordingState();
    }

    @Override
    public void onRecorderStop() {
        // In VERSION, the panel is told it is shown when recording stops and hidden when voice is
        // detected.
        if (getScreenState() == ScreenState.VERSION) {
            mVersionUpdateView.onShown();
        }
    }

    @Override
    public void onRecorderDetectVoice() {
        if (getScreenState() == ScreenState.VERSION) {
            mVersionUpdateView.onHidden();
        }
    }

    @Override
    public void onRecorderError(int errorCode) {
    }

    @Override
    public void onRecorderResult(String result) {
    }

    @Override
    public void onTTSContent(String content) {
    }

    @Override
    public void onExitAction(UIAction action) {
        AILog.d(TAG, "onExitAction()");
    }

    @Override
    public void onVersionUpgrade(UIAction action) {
        AILog.d(TAG, "onVersionUpgrade()");

        // Makes sure the panel exists even if the delayed stub load has not run or was cancelled.
        initViewStub();
        String content = UpgradeServiceConnector.getInstance().getUpgradeDescription();
        // An empty description keeps whatever text the panel already has.
        if (!TextUtils.isEmpty(content)) {
            mVersionUpdateView.setVersionText(content);
        }
        mVersionUpdateView.setVisibility(View.VISIBLE);
        notifyScreenStateChange(ScreenState.VERSION);
    }

    @Override
    public void onBackHome(UIAction action) {
        AILog.d(TAG, "onBackHome()");
        // Back-home can arrive before the stub is inflated, hence the null check.
        if (mVersionUpdateView != null) {
            mVersionUpdateView.setVisibility(View.GONE);
        }
        notifyScreenStateChange(ScreenState.IDLE);
    }

    @Override
    public void onStartCountDown(UIAction action) {
        // The countdown only runs while the panel is showing.
        if (getScreenState() == ScreenState.VERSION) {
            mVersionUpdateView.startCountDown();
        }
    }

    private void checkVersionUpgrade() {
        // A pending upgrade push is handled once. It is removed from the registry before
        // doUpgrade, so the next onResume does not find it again.
        TypedMessage upgrademsg = MessageRegistry.getInstance().findByType(PushMessage.MsgType.VER_UPGRADE);
        if (upgrademsg != null) {
            MessageRegistry.getInstance().unregister(upgrademsg);
            UpgradeServiceConnector.getInstance().doUpgrade(mContext);
        }
    }

    private void checkUnreadWechat() {
        boolean isWidgetShowing = WeChatPresenter.getInstance().isWidgetShowing();
        if (!isWidgetShowing) {
            WeChatIncomingMsgInfo wxmsg = WxIncomingMsgQueue.getInstance().peekTopMsgInfo();
            if (wxmsg != null) {
                WeChatManager.getInstance(mContext).incomingWxMsgInputFeedback(wxmsg);
            }
        }
    }

    @Override
    public void notifyViewFocus(boolean isFocus) {
        super.notifyViewFocus(isFocus);
        // Skipped until the stub has been inflated.
        if (mVersionUpdateView != null) {
            mVersionUpdateView.refreshGestureView(isFocus);
        }
    }

    public void handleMainScreenData(boolean isInLinkState) {
        if (null != mDirectionView) {
            // Sensor listening is off while in link state and on otherwise.
            mDirectionView.setSensorListening(!isInLinkState);
        }
    }


    private OnClickListener onClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // The direction view, main view and status tip bar all send the same result.
            if(v.equals(mDirectionView))
            {
                SdsSampleMessages.sendLuoBoResult();
            }else if(v.equals(mMainView))
            {
                SdsSampleMessages.sendLuoBoResult();
            }else if(v.equals(mMainStatusTipView))
            {
                SdsSampleMessages.sendLuoBoResult();
            }else if(v.equals(ivWifiDisplay)|| v.equals(tvWifiDisplayText)|| v.equals(llWifiDisplay))
            {
                if (PrefHelper.isWifiDisplayHelp(LauncherApplication.getContext())) {
                    UIAction action = new UIAction();
                    action.setViewType(UIAction.ViewType.VIEW_HELP);
                    action.setInputType(UIAction.InputType.INPUT_CLICK);
                    // The help view is opened by dispatching a click-type UIAction with null as
                    // first argument; clearing the flag afterwards makes later taps launch wifi
                    // display.
                    UIActionDispatcher.getInstance().dispatch(null, action);
                    PrefHelper.setWifiDisplayHelp(LauncherApplication.getContext(), false);
                } else {
                    DeviceUtil.startWifiDisplayActivity(LauncherApplication.getInstance());
                    String screenName=Page.Main.getValue();
                    String eventName= "WifiDisplay";
                    // The event key combines the Main page value with "WifiDisplay", and the click
                    // input type is sent as the "inputType" parameter.
                    String[] eventKey = EventNameMapper.buildEvent(screenName, eventName);

                    Map<String, String> map = new HashMap<String, String>();
                    String inputWays = UIAction.InputType.INPUT_CLICK.getName();
                    map.put("inputType",inputWays);

                    CountlyTracker.reportEventWithParams(eventKey, map);
                }
            }

        }
    };

    /**
     * Every callback is empty; the listener is registered with FmManager in onResume and removed
     * in onPause.
     */
    private FmManager.FmListener mFMinMainListener = new FmManager.FmListener() {
        @Override
        public void onRecorderStart() {
        }

        @Override
        public void onRecorderStop() {
        }

        @Override
        public void onRecorderDetectVoice() {
        }

        @Override
        public void onRecorderError(int errorCode) {
        }

        @Override
        public void onRecorderRms(float rms) {
        }

        @Override
        public void onRecorderResult(String result) {
        }

        @Override
        public void onTTSContent(String content) {
        }

        @Override
        public void onActionMoveTitle(String title) {
        }

        @Override
        public void onActionChangeChannel() {
        }

        @Override
        public void onFmCreate() {
        }

        @Override
        public void onCntDownGuide() {
        }

        @Override
        public void onCloseGuide() {
        }

        @Override
        public void onSetFav() {
        }
        @Override
        public void onRefreshFMTX() {
        }

        @Override
        public void onExitAction(UIAction action) {

        }
    };

}
