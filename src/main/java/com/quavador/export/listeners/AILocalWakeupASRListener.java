package com.quavador.export.listeners;

import com.quavador.AIResult;

/**
 * 本地唤醒+识别引擎回调接口：唤醒回调之外还有识别结果
 */
public interface AILocalWakeupASRListener extends AILocalWakeupListener {

    /**
     * 唤醒后的识别结果
     */
    void onAsrResult(AIResult result);
}
