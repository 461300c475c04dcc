/*
 * Callbacks of the synthesis engine: the init status, and the start, progress, completion and
 * errors of each utterance, identified by its utterance id.
 */
package com.quavador.export.listeners;

import com.quavador.AIError;

/**
 * 合成引擎回调接口
 */
public interface AITTSListener {

    void onInit(int status);

    /**
     * 开始播放
     */
    void onReady(String utteranceId);

    /**
     * 播放进度
     */
    void onProgress(int currentTime, int totalTime, boolean isRefTextTTSFinished);

    /**
     * 播放完成
     */
    void onCompletion(String utteranceId);

    void onError(String utteranceId, AIError error);
}
