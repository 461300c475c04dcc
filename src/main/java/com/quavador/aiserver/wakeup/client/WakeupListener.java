package com.quavador.aiserver.wakeup.client;

import com.quavador.AIError;
import com.quavador.AIResult;

/**
 * All callbacks run on the looper of the thread that created the WakeupClient.
 */
public interface WakeupListener {
    /**
     * Receives both service errors and client-side connection failures.
     */
    void onError(AIError error);

    /**
     * 唤醒事件。
     *
     * @param angle    唤醒角度。
     * @param beam     唤醒声道。
     * @param recordId 唤醒所对应的识别录音id。
     */
    void onWakeup(double angle, int beam, String recordId, AIResult result);

    /**
     * 录音开始回调函数。
     */
    void onWakeupStarted();

    /**
     * 录音停止回调函数。
     */
    void onWakeupStopped();

}
