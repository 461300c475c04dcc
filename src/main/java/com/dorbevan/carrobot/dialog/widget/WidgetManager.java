/*
 * Listens to the WeChat and call presenters and, when their widgets hide, decides whether to send
 * the launcher back to its main page or let WeChat run again. registerAll creates each callback
 * only if its field is null and adds it to its presenter. unregisterAll removes it and nulls the
 * field, so the next registerAll builds a fresh one. Showing the call widget stops the WeChat
 * presenter. Hiding it either jumps to the main page or restarts WeChat if it still has holders.
 * Hiding WeChat makes the same main-page check, but does nothing while a call is in progress.
 */
package com.dorbevan.carrobot.dialog.widget;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.carrobot.LauncherApplication;
import com.dorbevan.carrobot.sds.uiaction.UIAction;
import com.dorbevan.carrobot.ui.screen.manager.CallManager;
import com.dorbevan.carrobot.ui.screen.manager.NaviManager;
import com.dorbevan.carrobot.ui.screen.manager.TrafficManager;
import com.dorbevan.carrobot.ui.screen.manager.WeChatManager;

public class WidgetManager {

    private WeChatWidgetCallback wechatCallback = null;
    private CallWidgetCallback callCallback = null;

    /**
     * Calling this twice without unregisterAll in between reuses the existing callback objects
     * instead of creating new ones.
     */
    public void registerAll() {
        registerWeChat();
        registerCall();
    }

    public void unregisterAll() {
        unregisterWeChat();
        unregisterCall();
    }

    private void registerWeChat() {
        if (wechatCallback == null) {
            wechatCallback = new WeChatWidgetCallback();
        }
        WeChatPresenter.getInstance().addListener(wechatCallback);
        AILog.d("WidgetManager", "registerWeChat");
    }

    private void registerCall() {
        if (callCallback == null) {
            callCallback = new CallWidgetCallback();
        }
        CallPresenter.getInstance().addListener(callCallback);
        AILog.d("WidgetManager", "registerCall");
    }

    private void unregisterWeChat() {
        if (wechatCallback != null) {
            WeChatPresenter.getInstance().removeListener(wechatCallback);
            wechatCallback = null;
            AILog.d("WidgetManager", "unregisterWeChat");
        }
    }

    private void unregisterCall() {
        if (callCallback != null) {
            CallPresenter.getInstance().removeListener(callCallback);
            callCallback = null;
            AILog.d("WidgetManager", "unregisterCall");
        }
    }

    /**
     * Navigation counts as active when NaviManager is not idle or TrafficManager reports
     * navigating; either one alone is enough.
     */
    private boolean isNaviActive() {
        return !NaviManager.getInstance().isIDLEState() || TrafficManager.getInstance().isNavigating();
    }

    private boolean isOnNaviPage() {
        // True when the current page is the navigation page, whether or not a route is running.
        return NaviManager.getInstance().getJumper().currentIsNaviPage();
    }

    private class WeChatWidgetCallback implements ListenerRegistry.Listener {

        @Override
        public void onShow() {
            AILog.d("WidgetManager", "WeChatWidgetCallBack enter");
        }

        @Override
        public void onHide() {
            AILog.d("WidgetManager", "WeChatWidgetCallBack exit");
            // During a call, closing WeChat changes no page, so the call screen stays in front.
            boolean isCalling = CallPresenter.getInstance().isCalling();
            if (!isCalling) {
                // The navigation page is left only when no navigation runs behind it; with a live
                // route the page is kept.
                if (!isNaviActive() && isOnNaviPage()) {
                    AILog.d("WidgetManager", "WeChatWidgetCallBack goToMainPageWhenExit");
                    WeChatManager.getInstance(LauncherApplication.getAppContext()).getJumper().onMainAction(new UIAction());
                } else {
                    AILog.w("WidgetManager", "other");
                }
            }
        }
    }

    private class CallWidgetCallback implements ListenerRegistry.Listener {

        @Override
        public void onShow() {
            AILog.d("WidgetManager", "CallWidgetCallBack, enter");
            // WeChat is paused for the whole call; onHide below is the only place in this class
            // that restarts it.
            WeChatPresenter.getInstance().stop();
            AILog.d("WidgetManager", "CallWidgetCallBack, WeChatPresenter stop");
        }

        @Override
        public void onHide() {
            AILog.d("WidgetManager", "CallWidgetCallBack exit");
            // Returning to the main page takes priority: in that case WeChat is not restarted
            // here, even if it has holders.
            if (!isNaviActive() && isOnNaviPage()) {
                AILog.d("WidgetManager", "CallWidgetCallBack, goToMainPageWhenExit");
                CallManager.getInstance().getJumper().onMainAction(new UIAction());
            } else if (WeChatPresenter.getInstance().hasHolders()) {
                AILog.d("WidgetManager", "CallWidgetCallBack, WeChatPresenter resume");
                WeChatPresenter.getInstance().start();
            } else {
                AILog.w("WidgetManager", "CallWidgetCallBack, WeChatPresenter no register, ignore");
            }
        }
    }
}
