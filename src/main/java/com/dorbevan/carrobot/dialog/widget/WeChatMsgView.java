package com.dorbevan.carrobot.dialog.widget;

import com.dorbevan.carrobot.bean.WeChatAsrRealBackInfo;
import com.dorbevan.carrobot.bean.WeChatIncomingMsgInfo;
import com.dorbevan.carrobot.ui.screen.manager.WeChatManager.WcUIState;

/**
 * 微信消息通知界面的微信消息区域视图接口
 *
 */

public interface WeChatMsgView {
    /**
     * 显示语音识别结果
     *
     * @param wechatAsrInfo 语音识别结果
     */
    void showAsrResult(WeChatAsrRealBackInfo wechatAsrInfo);

    /**
     * 显示收到的微信消息
     *
     * @param weChatIncomingMsgInfo 微信消息
     */
    void showIncomingMsg(WeChatIncomingMsgInfo weChatIncomingMsgInfo);

    /**
     * 设置头像的未读消息徽章
     *
     * @param count 未读消息数
     */
    void setBadgeCount(int count);

    /**
     * 更新手势提示的倒计时
     *
     * @param state        当前界面状态
     * @param msgTotalTime 倒计时数值
     */
    void updateGestureTip(WcUIState state, int msgTotalTime);

    /**
     * 通知界面状态改变
     *
     * @param state   当前界面状态
     * @param context 附加参数
     */
    void onStateChanged(WcUIState state, Object context);
}
