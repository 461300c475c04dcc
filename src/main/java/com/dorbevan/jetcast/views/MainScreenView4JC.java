/*
 * Home screen: onCreateView inflates the layout, collects three child views' entry animators into
 * an AnimationPlayer, and starts network signal monitoring. onResume and onPause start and stop
 * the presenter, keys and background services, re-reading two preference flags each time. onStop
 * and onDestroy release the presenter, the services and the network listener. onKeyDown passes
 * keys to the chat widget first, then gates on mic and screen state, turns ENTER into a voice
 * input, and gives D-pad and back to the version view in VERSION state; otherwise back needs two
 * presses within 2 seconds.
 */
package com.dorbevan.jetcast.views;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.aibase.common.logger.LogLevel;
import com.dorbevan.carrobot.R;
import com.dorbevan.carrobot.dialog.widget.WeChatPresenter;
import com.dorbevan.carrobot.sds.SdsBrain;
import com.dorbevan.carrobot.ui.main.AnimationPlayer;
import com.dorbevan.carrobot.ui.main.VersionUpdateConfirmView;
import com.dorbevan.carrobot.ui.screen.BaseScreenView;
import com.dorbevan.carrobot.ui.screen.manager.MicManager;
import com.dorbevan.carrobot.ui.statusbar.MainStatusTipView;
import com.dorbevan.util.NetUtil;
import com.dorbevan.util.PrefHelper;

public class MainScreenView4JC extends BaseScreenView {

    private enum ScreenState {
        IDLE, //空闲
        VERSION; //显示版本更新确认提示
    }

    /**
     * TAG
     */
    private static final String TAG = MainScreenView4JC.class.getSimpleName();

    /**
     * Application context taken in onCreateView; used for preferences, NetUtil and the exit toast.
     */
    private Context appContext;

    private MainView4JC mainView;

    private MainStatusTipView statusTipView;

    private DirectionView4JC directionView;

    private ScreenState screenState;

    private AnimationPlayer animationController;
    private VersionUpdateConfirmView versionUpdateView;
    /**
     * Back presses counted toward exit; a delayed task resets it to 0 two seconds after the first
     * press.
     */
    private int exitPressCount;

    /**
     * Unlike the attribute constructor, this one does not call onCreateView, so the child views
     * stay unset until it is called.
     */
    protected MainScreenView4JC(Context context) {
        super(context);
    }

    /** As the activity's layout inflates it: the cast home view builds its content at once. */
    public MainScreenView4JC(Context context, AttributeSet attrs) {
        super(context, attrs);
        onCreateView(context);
    }

    private ScreenState getScreenState() {
        return screenState;
    }

    @Override
    public void onCreateView(Context context) {
        Log.i("StartTimeCount", "MainScreenView.onCreateView() start");
        long start = System.currentTimeMillis();
        // Inflating with this as root attaches the layout's children, which has to happen before
        // the findViewById lookups below.
        View.inflate(context, R.layout.jc_screen_main_view, this);
        long inflateEnd = System.currentTimeMillis();
        AILog.d(TAG,"inflate view cost: "+(inflateEnd-start));
        appContext = context.getApplicationContext();
        directionView = (DirectionView4JC) findViewById(R.id.jc_main_direction_view);
        mainView = (MainView4JC) findViewById(R.id.jc_main_view);
        statusTipView = (MainStatusTipView) findViewById(R.id.jc_main_status_tip_view);
        ObjectAnimator directAnim = directionView.createEnterAnimator();
        ObjectAnimator mainAnim = mainView.createCenterLayoutAnim();
        ValueAnimator statusTipAnim = statusTipView.createEnterAnimator();
        animationController = new AnimationPlayer();
        // The three animators come from the views just looked up, so this must follow those
        // lookups.
        animationController.setAnimators(directAnim, mainAnim, statusTipAnim);
        long onCreate1 = System.currentTimeMillis();
        AILog.d(TAG,"onCreateView cost1: "+(onCreate1-start));
        long onCreate2 = System.currentTimeMillis();
        AILog.d(TAG,"onCreateView cost2: "+(onCreate2-start));
        // NetUtil初始化
        NetUtil.getInstance().init(appContext);
        NetUtil.getInstance().registerSignalListener();
    }

    private void resetAnimations() {
        // Only while the player reports a first play: views are moved to their start positions,
        // and only then is the animation played.
        if (animationController != null && animationController.isFirstPlay()) {
            directionView.moveBelowScreen();
            mainView.resetAlpha();
            statusTipView.prepareEnterAnimation();
            animationController.play();
        }
    }

    @Override
    public void onStart(Bundle savedInstanceState) {
        AILog.d(TAG, "onStart");
        super.registerFMListener();
    }

    /**
     * Both flags are read fresh. When either is on, the service is created and each feature is
     * started or stopped by its own flag; for example, with watchdog on and road off, the edog
     * starts and road info stops. With both flags off, nothing is touched.
     */
    @Override
    public void onResume(Bundle savedInstanceState) {
        AILog.d(TAG, "onResume");
        super.acceptKeycodeEvent();
        resetAnimations();
        WeChatPresenter.getInstance().addHolder(this);
        WeChatPresenter.getInstance().start();
        super.queryPlayingInBackgroundMusic();

        boolean isWatchDogState = PrefHelper.isWatchDogStateOn(appContext);
        boolean isRoadState = PrefHelper.isRoadStateOn(appContext);
        if (isWatchDogState || isRoadState) {
            super.createEDogService(false);

            if (isWatchDogState) {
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

        //UI状态打开
        statusTipView.onResume();
        requestFocus();
    }

    @Override
    public void onPause() {
        AILog.d(TAG, "onPause");
        WeChatPresenter.getInstance().pause();

        // Flags are read again rather than remembered from onResume, so teardown follows whatever
        // the preferences say now.
        boolean isWatchDogState = PrefHelper.isWatchDogStateOn(appContext);
        boolean isRoadState = PrefHelper.isRoadStateOn(appContext);
        if (isWatchDogState || isRoadState) {
            super.destroyEDogService(false);
            super.stopKaolaEdog();
            super.stopRoadInfo();
        }
        
        //UI状态暂停
        statusTipView.onPause();
    }

    @Override
    public Bundle onStop() {
        AILog.d(TAG, "onStop");
        WeChatPresenter.getInstance().removeHolder(this);
        WeChatPresenter.getInstance().stop();
        super.unRegisterFSMListener();
        // No state bundle is kept for this screen.
        return null;
    }

    @Override
    public void onDestroy() {
        AILog.d(TAG, "onDestroy");
        // Unlike onPause, teardown here does not depend on the preference flags.
        super.destroyEDogService(false);
        super.stopKaolaEdog();
        super.stopRoadInfo();
        NetUtil.getInstance().unregisterSignalListener();
        NetUtil.getInstance().destroy();
    }

    @Override
    protected void updateMusicInfo(String mediaInfo, String ablum, String text) {
        statusTipView.updateMusicTip(mediaInfo, ablum, text);
    }
    
	@Override
	protected void updateMusicProcess(float progress) {
		statusTipView.setMusicProgress(progress);
	}

    @Override
    public boolean onKeyDown(final int keyCode, KeyEvent event) {
        AILog.d(TAG, "onKeyDown:" + keyCode + " , state:" + getScreenState());
        // Stays true, meaning handled, for every path except a second back press.
        boolean consume = true;
        
        super.onKeyDown(keyCode,event);
        // 如果微聊界面正在显示，直接将事件分发给微聊界面处理，不在主界面处理
        if (WeChatPresenter.getInstance().isWidgetShowing()) {
            WeChatPresenter.getInstance().onKeyDown(keyCode, event);
            return consume;
        }
        // Returns early only when the mic is not recording and the state is IDLE; the key is still
        // reported as consumed.
        if (!MicManager.getInstance().isRecording() && getScreenState() == ScreenState.IDLE) {
            AILog.e(TAG, "wakeup voice disable, ignore", LogLevel.RELEASE);
            return consume;
        }
        
        switch (keyCode) {
            case KeyEvent.KEYCODE_ENTER: {
                // Sends the enter input once, then tmpRejectKeycodeEvent turns off acceptance, so
                // repeated presses are ignored until acceptance is restored; onResume calls
                // acceptKeycodeEvent.
                if (super.isAcceptKeycodeEvent()) {
                    SdsBrain.getInstance().sendEnterInput();
                    super.tmpRejectKeycodeEvent();
                    AILog.i(TAG, "识别到了唤醒");
                } else {
                    AILog.w(TAG, "忽略唤醒事件");
                }
                break;
            }
            case KeyEvent.KEYCODE_DPAD_UP: {
                // Up, right and left reach the version view only in VERSION state; in any other
                // state they are consumed without effect.
                if (getScreenState() == ScreenState.VERSION) {
                    versionUpdateView.onKeyDown(keyCode, event);
                }
                break;
            }
            case KeyEvent.KEYCODE_DPAD_RIGHT: {
                if (getScreenState() == ScreenState.VERSION) {
                    versionUpdateView.onKeyDown(keyCode, event);
                }
                break;
            }
            case KeyEvent.KEYCODE_DPAD_LEFT: {
                if (getScreenState() == ScreenState.VERSION) {
                    versionUpdateView.onKeyDown(keyCode, event);
                }
                break;
            }
            case KeyEvent.KEYCODE_BACK: {
                // In VERSION state, back goes to the version view and skips exit counting.
                if (getScreenState() == ScreenState.VERSION) {
                    versionUpdateView.onKeyDown(keyCode, event);
                    break;
                }
                if (KeyEvent.KEYCODE_BACK == keyCode) {
                    // First press: show the toast and schedule a reset after 2000 ms. For example,
                    // back at 0s shows the toast, back at 1.5s returns false, and back at 3s shows
                    // the toast again.
                    if (exitPressCount < 1) {
                        exitPressCount++;
                        Toast.makeText(appContext.getApplicationContext(), appContext.getString(R.string.toastmsg_exit), Toast.LENGTH_SHORT).show();
                        // new Handler() binds to the calling thread's Looper, so the reset runs on
                        // the thread that delivered the key.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                exitPressCount = 0;
                            }
                        }, 2000);
                        consume = true;
                    } else if (exitPressCount >= 1) {
                        exitPressCount = 0;
                        // Returning false reports the second press as unhandled, so the caller can
                        // act on it.
                        consume = false;
                    }
                }
                
                break;
            }
            default:
                break;
        }

        return consume;
    }

}
