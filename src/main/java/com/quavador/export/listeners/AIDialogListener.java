package com.quavador.export.listeners;

import com.quavador.AIError;
import com.quavador.AIResult;

/**
 * 对话（语义）引擎回调接口，回调在创建引擎的线程（主线程）上执行
 */
public interface AIDialogListener {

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
     * 引擎返回结果，result.isLast()为true时本次请求结束
     */
    void onResults(AIResult result);
}
