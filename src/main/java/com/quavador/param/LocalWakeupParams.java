/*
 * Preset request for local wakeup that sets the engine type and core type, turns VAD off and sets
 * the maximum speech time to 0.
 */
package com.quavador.param;

import com.quavador.speech.SpeechParams;

/**
 * 本地唤醒（"native" + "cn.wakeup"）的请求参数类。
 * <p>
 * 默认关闭VAD，且不限制最大录音时长。
 * </p>
 */
public class LocalWakeupParams extends SpeechParams {
    public final static String TAG = "LocalWakeupParams";

    public LocalWakeupParams() {
        super();
        setType("native");
        setCoreType("cn.wakeup");
        setVadEnable(false);
        super.setMaxSpeechTimeS(0);
        setTag(TAG);
    }
}
