/*
 * Counts a wakeup result as a hit whenever it carries a confidence field, and otherwise handles
 * messages as the base processor does.
 */
package com.quavador;

import org.json.JSONObject;

/**
 * 内部处理类，用于处理DNN唤醒返回：唤醒结果带有result.confidence与result.wakeupWord
 */
public class AIWakeupDnnProcessor extends AIWakeupProcessor {

    public AIWakeupDnnProcessor(AIWakeupProcessor.WakeupProcessorListener listener) {
        super(listener);
    }

    @Override
    boolean isWakeup(JSONObject resultJson) {
        return resultJson.has("confidence");
    }
}
