/*
 * Defines the base for full-screen pages: a lifecycle contract from onCreateView to onDestroy,
 * plus shared helpers for subclasses. A key debounce lets a page ignore keys for a second through
 * tmpRejectKeycodeEvent, with a posted runnable turning keys back on. Other helpers wrap the
 * EdogManager, CallManager, FmStateMachine and WxIncomingMsgQueue singletons. Listener fields are
 * single instances held by the view, so each register call must be matched by the same unregister
 * call. Music and WeChat events arrive through empty hooks (updateMusicInfo, updateMusicProcess,
 * updateWeChatIncomingMsgInfo) that subclasses override.
 */
package com.dorbevan.carrobot.ui.screen;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.ailbs.edog.EDogListener;
import com.dorbevan.carrobot.LauncherApplication;
import com.dorbevan.carrobot.bean.WeChatIncomingMsgInfo;
import com.dorbevan.carrobot.bluetoothsync.le.BtLeCommServiceConnector;
import com.dorbevan.carrobot.edog.EdogManager;
import com.dorbevan.carrobot.sds.uiaction.UIAction;
import com.dorbevan.carrobot.ui.fm.FmStateMachine;
import com.dorbevan.carrobot.ui.fm.SongViewRecycleAdapter;
import com.dorbevan.carrobot.ui.screen.manager.BaseManager;
import com.dorbevan.carrobot.ui.screen.manager.CallManager;
import com.dorbevan.carrobot.wechat.utils.WxIncomingMsgQueue;

public abstract class BaseScreenView extends FrameLayout implements KeyEvent.Callback {

    private static final String TAG = "BaseScreenView";

    /**
     * Lifecycle contract for subclasses; onStop returns a Bundle that a subclass may use to hand
     * back state.
     */
    public abstract void onCreateView(Context context);

    public abstract void onStart(Bundle args);

    public abstract void onResume(Bundle args);

    public abstract void onPause();

    public abstract Bundle onStop();

    public abstract void onDestroy();

    /**
     * Two-state switch for the key debounce; it starts as Accept, so keys are accepted until a
     * page rejects them.
     */
    private enum KeycodeEventAccept {
        Accept, Reject
    }

    private KeycodeEventAccept mKeycodeEventState = KeycodeEventAccept.Accept;

    /**
     * Posted by tmpRejectKeycodeEvent to end the rejection window once it is due.
     */
    private Runnable mKeycodeEventRunable = new Runnable() {
        @Override
        public void run() {
            // 响应按键事件
            acceptKeycodeEvent();
        }
    };

    public BaseScreenView(Context context) {
        this(context, null);
    }

    public BaseScreenView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseScreenView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The debounce only works if subclasses check this in their own key handling; onKeyDown in
     * this class does not consult it.
     */
    protected boolean isAcceptKeycodeEvent() {
        return mKeycodeEventState == KeycodeEventAccept.Accept;
    }

    /**
     * Removing the pending runnable means an early accept also cancels the timer, so a stale
     * callback cannot fire later.
     */
    protected void acceptKeycodeEvent() {
        // 接收按键事件
        mKeycodeEventState = KeycodeEventAccept.Accept;
        removeCallbacks(mKeycodeEventRunable);
        AILog.d(TAG, "acceptKeycodeEvent");
    }

    /**
     * Each call restarts the one-second window: rejecting at t=0 and again at t=0.6s keeps keys
     * rejected until t=1.6s, because the earlier callback is removed before the new one is posted.
     */
    protected void tmpRejectKeycodeEvent() {
        // 滤掉按键事件一段时间
        mKeycodeEventState = KeycodeEventAccept.Reject;
        removeCallbacks(mKeycodeEventRunable);
        postDelayed(mKeycodeEventRunable, 1000);
        AILog.d(TAG, "tmpRejectKeycodeEvent");
    }

    /**
     * Delegates to the static BaseManager rule so every screen decides the same way whether an
     * exit action returns to the main page.
     */
    protected boolean goToMainPageWhenExit(UIAction action) {
        return BaseManager.goToMainPageWhenExit(action);
    }

    /**
     * These four helpers forward to the EdogManager singleton: the first two start and stop the
     * service, and the last two turn its voice on and off.
     */
    protected void startKaolaEdog() {
        EdogManager.getInstance().startEdog();
    }

    protected void stopKaolaEdog() {
        EdogManager.getInstance().stopEdog();
    }

    protected void startRoadInfo() {
        EdogManager.getInstance().enableVoice();
    }

    protected void stopRoadInfo() {
        EdogManager.getInstance().disableVoice();
    }

    protected void createEDogService(boolean isFrontActivity) {
        EdogManager.getInstance().initDetector(LauncherApplication.getContext(), isFrontActivity);
    }

    /**
     * The detector is initialised with the application context before the listener is added, so
     * the listener attaches to a prepared detector.
     */
    protected void createEDogService(EDogListener listener, boolean isFrontActivity) {
        createEDogService(isFrontActivity);
        EdogManager.getInstance().addListener(listener);
    }

    protected void destroyEDogService(boolean isFrontActivity) {
        EdogManager.getInstance().release(isFrontActivity);
    }

    /**
     * Releases first and removes the listener second, the reverse of createEDogService.
     */
    protected void destroyEDogService(EDogListener listener, boolean isFrontActivity) {
        destroyEDogService(isFrontActivity);
        EdogManager.getInstance().removeListener(listener);
    }

    /**
     * Empty hooks that subclasses override to show music metadata and progress fed from the FM
     * state machine.
     */
    protected void updateMusicInfo(String title, String artist, String album) {
    }

    protected void updateMusicProcess(float process) {
    }

    /**
     * The same listener object must be passed to unRegisterOutCallListener for removal to match.
     */
    protected void registerOutCallListener(CallManager.CallListener listener) {
        CallManager.getInstance().registerListener(listener);
    }

    protected void unRegisterOutCallListener(CallManager.CallListener listener) {
        CallManager.getInstance().unRegisterListener(listener);
    }

    /**
     * A single instance is kept so every query routes its answer to updateMusicInfo.
     */
    private FmStateMachine.MusicInfoCallback mMusicInfoCallback = new FmStateMachine.MusicInfoCallback() {
        @Override
        public void onMusicInfo(String title, String author, String album) {
            updateMusicInfo(title, author, album);
        }
    };

    protected void queryPlayingInBackgroundMusic() {
        FmStateMachine.getInstance().getMusicInfo(mMusicInfoCallback);
    }

    /**
     * Play, pause, resume, stop, error and adapter updates all re-query the music info, so the
     * shown title follows the player state; progress goes straight to updateMusicProcess, while
     * next-song, next-radio and list events are ignored.
     */
    private FmStateMachine.FmStateListener mFSMListener = new FmStateMachine.FmStateListener() {

        @Override
        public void onUpdateAdapter(SongViewRecycleAdapter viewRecycleAdapter) {
            queryPlayingInBackgroundMusic();
        }

        @Override
        public void onPlay() {
            queryPlayingInBackgroundMusic();
        }

        @Override
        public void onPause() {
            queryPlayingInBackgroundMusic();
        }

        @Override
        public void onNextSongAction() {
        }

        @Override
        public void onNextRadioAction(Bundle bundle) {
        }

        @Override
        public void onResume() {
            queryPlayingInBackgroundMusic();
        }

        @Override
        public void onStop() {
            queryPlayingInBackgroundMusic();
        }

        @Override
        public void onError(Integer code) {
            queryPlayingInBackgroundMusic();
        }

        @Override
        public void onProgressGo(Float progress) {
            updateMusicProcess(progress);
        }

        @Override
        public void onClearList() {
        }

        @Override
        public void onGotList() {
        }
    };

    /**
     * Uses the field instance, so unRegisterFSMListener removes exactly what this added.
     */
    protected void registerFMListener() {
        FmStateMachine.getInstance().registerListener(mFSMListener);
    }

    protected void unRegisterFSMListener() {
        FmStateMachine.getInstance().unRegisterListener(mFSMListener);
    }

    protected void updateWeChatIncomingMsgInfo(WeChatIncomingMsgInfo incomingMsgInfo) {
    }

    /**
     * An empty name asks for the top queued message, otherwise that user's message. When
     * showIncomingMsg is true the result goes to the hook even if it is null, so overrides must
     * handle null. Returns whether a message was found.
     */
    protected boolean queryWeChatIncomingMsg(String incomingUserName, boolean showIncomingMsg) {
        WeChatIncomingMsgInfo incomingMsgInfo;
        if (TextUtils.isEmpty(incomingUserName))
            incomingMsgInfo = WxIncomingMsgQueue.getInstance().peekTopMsgInfo();
        else
            incomingMsgInfo = WxIncomingMsgQueue.getInstance().peekMsgInfo(incomingUserName);
        if (showIncomingMsg) {
            updateWeChatIncomingMsgInfo(incomingMsgInfo);
        }
        return incomingMsgInfo != null;
    }


    /**
     * Pushes each new queued message to the same hook used by queryWeChatIncomingMsg, so both
     * paths update the screen the same way.
     */
    private WxIncomingMsgQueue.WxIncomingMsgListener mWeChatIncomingMsgListener
            = new WxIncomingMsgQueue.WxIncomingMsgListener() {
        @Override
        public void onMessage(WeChatIncomingMsgInfo weChatMsgInfo) {
            updateWeChatIncomingMsgInfo(weChatMsgInfo);
        }
    };

    protected void registerWeChatIncomingMsgListener() {
        WxIncomingMsgQueue.getInstance().registerListener(mWeChatIncomingMsgListener);
    }

    protected void unRegisterWeChatIncomingMsgListener() {
        WxIncomingMsgQueue.getInstance().unregisterListener(mWeChatIncomingMsgListener);
    }


    public void notifyViewFocus(boolean focus) {
    }


    public interface ScreenEventListener {
        /**
         * 退出
         */
        void onExitEvent();

        void onPromptEvent();
    }

    /**
     * True while the Bluetooth LE comm service connector reports a connection; callers use this as
     * the sign that input comes from that device.
     */
    public boolean isFromInputDevice() {
        return BtLeCommServiceConnector.getInstance().isConnected();
    }

    /**
     * Passes the key straight to FrameLayout; subclasses add key handling, and any key debounce
     * check, in their overrides.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }
}
