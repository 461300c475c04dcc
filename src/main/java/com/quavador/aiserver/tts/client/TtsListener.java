package com.quavador.aiserver.tts.client;

import com.quavador.AIError;

/**
 * 语音合成各个状态回调接口。
 */
public interface TtsListener {
    /**
     * TTS合成准备完成。
     *
     * @param key 任务ID。
     */
    void onReady(String key);

    /**
     * TTS合成完成。
     *
     * @param key 任务ID。
     */
    void onUtteranceCompleted(String key);

    /**
     * TTS合成出错。
     *
     * @param key   任务ID。
     * @param error {@link AIError}
     */
    void onError(String key, AIError error);
}
