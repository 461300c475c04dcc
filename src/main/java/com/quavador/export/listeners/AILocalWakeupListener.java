package com.quavador.export.listeners;

import com.quavador.AIError;

/**
 * 本地唤醒引擎回调接口
 */
public interface AILocalWakeupListener {

    /**
     * 引擎初始化完毕
     *
     * @param status 0表示成功，其他表示失败
     */
    void onInit(int status);

    /**
     * 录音机已就绪，可以开始说话
     */
    void onReadyForSpeech();

    /**
     * 检测到用户开始说话
     */
    void onBeginningOfSpeech();

    /**
     * 检测到用户停止说话
     */
    void onEndOfSpeech();

    /**
     * 音量变化
     */
    void onRmsChanged(float rmsdB);

    /**
     * 录音数据
     */
    void onBufferReceived(byte[] buffer);

    /**
     * 发生错误
     */
    void onError(AIError error);

    /**
     * 录音机已停止
     */
    void onRecorderReleased();

    /**
     * 唤醒
     *
     * @param recordId    本次请求的recordId
     * @param wakeupValue 唤醒值
     * @param wakeupWord  唤醒词
     * @param isLast      是否为本次请求的最后结果
     */
    void onWakeup(String recordId, int wakeupValue, String wakeupWord, boolean isLast);
}
