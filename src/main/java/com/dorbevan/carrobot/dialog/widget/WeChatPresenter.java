package com.dorbevan.carrobot.dialog.widget;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.aibase.common.logger.LogLevel;
import com.dorbevan.carrobot.LauncherApplication;
import com.dorbevan.carrobot.PageConstants;
import com.dorbevan.carrobot.ui.floatwindow.FloatWindowManager;
import com.dorbevan.util.CallUtils;

/**
 * Singleton that owns the WeChat dialog logic and its floating message widget. Listeners
 * registered through ListenerRegistry get onShow when the widget is added to the float window, and
 * onHide on every exit.
 */
public class WeChatPresenter extends ListenerRegistry {

    private WeChatMsgView widget;

    private static volatile WeChatPresenter instance;

    private PanelListener scheduler;
    private WeChatDialogLogic wechatQuery;
    private boolean visible;
    private boolean started = false;
    private int savedVisibility;

    private WeChatPresenter() {
        final Context context = LauncherApplication.getAppContext();
        wechatQuery = new WeChatDialogLogic(context);
        wechatQuery.setVisibilityListener(new WeChatDetectHandler(context));
        scheduler = new WeChatLogicAdapter(wechatQuery);
    }

    /**
     * Double-checked locking. The instance field is volatile, so a thread that reads it as
     * non-null also sees the fields the constructor set.
     */
    public static WeChatPresenter getInstance() {
        if (instance == null) {
            synchronized (WeChatPresenter.class) {
                if (instance == null) {
                    instance = new WeChatPresenter();
                }
            }
        }
        return instance;
    }

    /**
     * Only prepares the widget and does not add it to the window. Adding happens when the logic
     * calls setVisible(true) through WeChatDetectHandler. The widget is created once and reused
     * until exit() clears it. If the logic is not working, nothing changes.
     */
    public void show(Context context, PageConstants.PageIndicator pageIndicator) {
        if (wechatQuery.isWorking()) {
            if (widget == null) {
                widget = new SimpleWeChatMsgWidget(context, null);
                wechatQuery.setUiListener(widget);
            }
            wechatQuery.setPageIndicator(pageIndicator);
            AILog.d("WeChatPresenter", "show, prepare widget.");
        } else {
            AILog.w("WeChatPresenter", "invalid show, donothing.");
        }
    }

    private void enter(Context context) {
        if (widget != null) {
            FloatWindowManager.getInstance().addView(context, (View) widget,
                    WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            AILog.d("WeChatPresenter", "enter");
            super.notifyShow();
        }
    }

    /**
     * notifyHide fires even when no widget exists, so listeners can get onHide without a matching
     * onShow. The saved visibility is reset so a later resume() does not show a fresh widget on
     * its own.
     */
    private void exit(Context context) {
        if (widget != null) {
            savedVisibility = View.GONE;
            FloatWindowManager.getInstance().removeView(context, (View) widget);
            widget = null;
        }
        AILog.d("WeChatPresenter", "exit");
        super.notifyHide();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        AILog.d("WeChatPresenter", "onKeyDown:" + keyCode);
        return wechatQuery.handleKey(keyCode, event);
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isWidgetShowing() {
        return widget != null && FloatWindowManager.getInstance().containsView((View) widget);
    }

    /**
     * Only start() sets started. Until then, pause, resume and stop return at once.
     */
    public void start() {
        scheduler.onPanelShow();
        started = true;
        if (widget != null) {
            ((View) widget).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Keeps the visibility the widget had before hiding, so resume() only shows it again if it was
     * visible.
     */
    public void pause() {
        if (!started) return;
        scheduler.onPanelHide();
        if (widget != null) {
            savedVisibility = ((View) widget).getVisibility();
            ((View) widget).setVisibility(View.GONE);
        }
    }

    public void resume() {
        if (!started) return;
        scheduler.onPanelShow();
        if (widget != null && savedVisibility == View.VISIBLE) {
            ((View) widget).setVisibility(View.VISIBLE);
        }
    }

    /**
     * The widget is not removed or hidden here. After stop(), pause, resume and the countdown
     * calls are ignored until start() runs again.
     */
    public void stop() {
        if (!started) return;
        scheduler.onPanelReset();
        started = false;
        savedVisibility = View.GONE;
    }

    public void notifyRecorderStop() {
        wechatQuery.onRecorderStop();
    }

    public void notifyRecorderDetectVoice() {
        wechatQuery.onRecorderDetectVoice();
    }

    public void setFocus(boolean on) {
        if (widget != null && widget instanceof SimpleWeChatMsgWidget) {
            ((SimpleWeChatMsgWidget) widget).notifyViewFocus(on);
        }
    }

    /**
     * Ignored before start() or after stop().
     */
    public void restartCountDown() {
        if (started && wechatQuery != null) {
            wechatQuery.restartCountDown();
            AILog.i("WeChatPresenter", "Wechat reStartCountDown()");
        }
    }

    public void stopCountDown() {
        if (started && wechatQuery != null) {
            wechatQuery.stopCountDown();
            AILog.i("WeChatPresenter", "Wechat stopCountDown()");
        }
    }

    private class WeChatDetectHandler implements WeChatDialogLogic.WeChatVisibilityListener {
        private Context context;

        public WeChatDetectHandler(Context context) {
            this.context = context;
        }

        /**
         * With continueQuery, the query resumes only when no phone call is active and unread
         * messages remain. In every other case the panel stays hidden.
         */
        @Override
        public void onHide(boolean continueQuery) {
            AILog.d("WeChatPresenter", "detect exit wechat IncomingMsg, continueQuery: " + continueQuery, LogLevel.RELEASE);
            if (continueQuery) {
                boolean isCalling = CallUtils.isInCall(LauncherApplication.getAppContext());
                if (!isCalling) {
                    final boolean hasMsg = wechatQuery.hasUnReadMsg(false);
                    if (hasMsg) {
                        AILog.d("WeChatPresenter", "detect exit wechat, has unread msg, resume query.", LogLevel.RELEASE);
                        scheduler.onPanelShow();
                    } else {
                        AILog.d("WeChatPresenter", "detect exit wechat, no msg, exit.", LogLevel.RELEASE);
                    }
                } else {
                    AILog.d("WeChatPresenter", "detect exit wechat, isCalling=" + isCalling + ", exit.", LogLevel.RELEASE);
                }
            } else {
                AILog.d("WeChatPresenter", "detect exit wechat, no continueQuery.", LogLevel.RELEASE);
            }
        }

        @Override
        public void onShow() {
            AILog.d("WeChatPresenter", "detect enter wechat", LogLevel.RELEASE);
        }

        /**
         * The flag is set before enter or exit, so listeners notified from them already see the
         * new isVisible().
         */
        @Override
        public void setVisible(boolean visible) {
            WeChatPresenter.this.visible = visible;
            if (visible) {
                enter(context);
            } else {
                exit(context);
            }
            AILog.d("WeChatPresenter", "setVisibility:" + visible, LogLevel.RELEASE);
        }
    }
}
