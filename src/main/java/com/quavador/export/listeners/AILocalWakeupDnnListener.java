package com.quavador.export.listeners;

import com.quavador.AIError;

/**
 * 本地DNN唤醒引擎回调接口
 */
public interface AILocalWakeupDnnListener {

    void onInit(int status);

    void onReadyForSpeech();

    void onRmsChanged(float rmsdB);

    void onBufferReceived(byte[] buffer);

    void onError(AIError error);

    /**
     * 录音机已停止
     */
    void onRecorderReleased();

    /**
     * 唤醒
     *
     * @param recordId   本次请求的recordId
     * @param confidence 置信度
     * @param wakeupWord 唤醒词
     */
    void onWakeup(String recordId, double confidence, String wakeupWord);
}
