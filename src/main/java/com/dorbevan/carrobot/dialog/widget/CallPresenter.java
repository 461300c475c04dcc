/*
 * Owns the single in-call screen, which is shown as a floating window. show builds a
 * NavigationSimpleCallScreenView, takes it through create, start and resume, adds it to
 * FloatWindowManager and calls notifyShow on the ListenerRegistry listeners. hideCallScreen
 * reverses those steps and calls notifyHide, and the screen closes itself when its listener
 * reports that the call ended. callScreen is non-null exactly while the screen exists, and the
 * methods that touch the view check it first.
 */
package com.dorbevan.carrobot.dialog.widget;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.aibase.common.logger.LogLevel;
import com.dorbevan.carrobot.LauncherApplication;
import com.dorbevan.carrobot.PageConstants;
import com.dorbevan.carrobot.ui.floatwindow.FloatWindowManager;
import com.dorbevan.carrobot.ui.navigation.NavigationSimpleCallScreenView;
import com.dorbevan.carrobot.ui.screen.manager.CallManager;

/**
 * 使用单例模式设计的电话通讯界面控制类，负责电话界面的创建、销毁在界面。
 */
public class CallPresenter extends ListenerRegistry {

    /**
     * volatile, so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile CallPresenter instance;

    private CallPresenter() {
    }

    public static CallPresenter getInstance() {
        if (instance == null) {
            synchronized (CallPresenter.class) {
                if (instance == null) {
                    instance = new CallPresenter();
                }
            }
        }

        return instance;
    }

    private NavigationSimpleCallScreenView callScreen;

    /**
     * 显示电话界面
     *
     * @param context 上下文
     * @param index   页标识
     */
    public void show(final Context context, PageConstants.PageIndicator index) {
        // A second show while the screen exists does nothing, so the index and context of the
        // first call stay in force.
        if (callScreen == null) {
            callScreen = new NavigationSimpleCallScreenView(context, null);
            callScreen.setPageIndicator(index);
            // These lifecycle calls treat the view like a page that is created, started and
            // resumed before it is added to the window.
            callScreen.onCreateView(context);
            callScreen.onStart(null);
            callScreen.onResume(null);
            //通话结束时关闭界面
            callScreen.setSimpleCallListener(new NavigationSimpleCallScreenView.SimpleCallListener() {
                @Override
                public void onCallEnded() {
                    AILog.d("CallPresenter", "detect exit call", LogLevel.RELEASE);
                    // Uses the context captured by show to remove the view.
                    hideCallScreen(context);
                }

                @Override
                public void onCallStarted() {
                    AILog.d("CallPresenter", "detect enter call", LogLevel.RELEASE);
                }
            });
            FloatWindowManager.getInstance()
                    .addView(context, callScreen, -1,
                            -1);
            AILog.d("CallPresenter", "show");
            super.notifyShow();
        }
    }

    /**
     * 销毁电话界面
     *
     * @param context 上下文
     */
    private void hideCallScreen(Context context) {
        if (callScreen != null) {
            // Teardown runs pause, stop and destroy, then removes the view from the window;
            // callScreen is nulled before notifyHide, so listeners see isCallScreenShowing()
            // return false.
            callScreen.onPause();
            callScreen.onStop();
            callScreen.onDestroy();
            FloatWindowManager.getInstance().removeView(context, callScreen);
            callScreen = null;
            AILog.d("CallPresenter", "hide");
            super.notifyHide();
        }
    }

    /**
     * 将悬浮窗口中的电话界面置为显示
     */
    public void makeCallScreenVisible() {
        if (callScreen != null) {
            callScreen.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 将悬浮窗口中的the call screen设置为不可见
     */
    public void makeCallScreenHidden() {
        // GONE only hides the view: callScreen stays set, so show will not rebuild it until
        // dismissCallScreen or the end of the call tears it down.
        if (callScreen != null) {
            callScreen.setVisibility(View.GONE);
        }
    }

    /**
     * 关闭电话screen.
     */
    public void dismissCallScreen() {
        hideCallScreen(LauncherApplication.getContext());
    }

    /**
     * 发送按键KeyEvent
     *
     * @param keyCode 按键keyCode
     * @param event   按键event
     * @return true表示对keyEvent响应已经处理了
     */
    public boolean dispatchKeyDown(int keyCode, KeyEvent event) {
        AILog.d("CallPresenter", "onKeyDown:" + keyCode);
        if (callScreen != null) {
            return callScreen.onKeyDown(keyCode, event);
        } else {
            // With no screen the key is not consumed, which leaves it for the caller to handle.
            return false;
        }
    }

    /**
     * 判断是否处于电话通讯状态
     *
     * @return true表示处于电话通讯
     */
    public boolean isCalling() {
        // Reflects CallManager's state, not the screen's, so this can be true while no call screen
        // exists.
        return CallManager.getInstance().isWorking();
    }

    /**
     * 电话screen是否显示
     *
     * @return true表示显示
     */
    public boolean isCallScreenShowing() {
        // Needs both a live screen object and the float window reporting that view as showing.
        return callScreen != null && FloatWindowManager.getInstance().isViewShowing(callScreen);
    }

    /**
     * 是否已经摘机
     */
    public boolean isOffHooked() {
        return CallManager.getInstance().isOffHooked();
    }

    /**
     * 设置通讯screen的焦点
     *
     * @param hasFocus true表示拥有焦点
     */
    public void setCallScreenFocus(boolean hasFocus) {
        if (callScreen != null) {
            callScreen.notifyViewFocus(hasFocus);
        }
    }
}
