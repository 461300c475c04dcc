package com.dorbevan.carrobot.dialog.widget;

/**
 * Panel显示监听器接口
 *
 */
public interface PanelListener {
    /**
     * 面板显示
     */
    void onPanelShow();

    /**
     * 面板隐藏
     */
    void onPanelHide();

    /**
     * 置位
     */
    void onPanelReset();
}
