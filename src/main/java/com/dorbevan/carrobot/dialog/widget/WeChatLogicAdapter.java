/*
 * Connects panel show, hide and reset to the logic's resume, pause and stop(false), so the panel's
 * lifecycle controls listener registration and the countdown.
 */
package com.dorbevan.carrobot.dialog.widget;

public class WeChatLogicAdapter implements PanelListener {
    private WeChatDialogLogic logic;

    public WeChatLogicAdapter(WeChatDialogLogic logic) {
        this.logic = logic;
    }

    @Override
    public void onPanelShow() {
        logic.resume();
    }

    @Override
    public void onPanelHide() {
        logic.pause();
    }

    @Override
    public void onPanelReset() {
        logic.stop(false);
    }
}
