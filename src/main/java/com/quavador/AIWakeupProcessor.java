/*
 * Parses each wakeup message string as JSON and reports VAD start and end from result.vad_status.
 * When isWakeup accepts the result object, it hands the whole original string to the listener as a
 * JSON AIResult, stamped with the current time and the message's recordId. A subclass can replace
 * the hit test by overriding isWakeup.
 */
package com.quavador;

import com.quavador.common.AIConstant;
import com.quavador.common.Log;
import com.quavador.vad.AIVadProcessor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 内部处理类，用于处理唤醒类返回：result中的vad_status给出语音开始/结束，唤醒时整条返回作为结果回传
 */
public class AIWakeupProcessor {

    private static final String TAG = "AIWakeupProcessor";

    WakeupProcessorListener mListener;

    public AIWakeupProcessor(WakeupProcessorListener listener) {
        mListener = listener;
    }

    /**
     * 处理唤醒返回，解析并通过Listener回传出去
     *
     * @param wakeupRetString 唤醒返回的结果字符串
     */
    public void processWakeupCallback(String wakeupRetString) {
        try {
            JSONObject messageJson = new JSONObject(wakeupRetString);
            Log.d(TAG, "wakeupRetString:" + wakeupRetString);
            JSONObject resultJson = messageJson.optJSONObject("result");
            // A message without a result object, or one that arrives while no listener is set, is
            // dropped after being logged.
            if (resultJson == null || mListener == null) {
                return;
            }
            if (resultJson.has("vad_status")) {
                int status = resultJson.optInt("vad_status");
                if (status == AIVadProcessor.VAD_START) {
                    mListener.onWakeupVadStart();
                } else if (status >= AIVadProcessor.VAD_END) {
                    mListener.onWakeupVadEnd(status);
                }
            }
            if (isWakeup(resultJson)) {
                AIResult result = new AIResult();
                // eof inside result wins over a top-level eof, and that wins over a default of 1.
                // For example, a message with no eof anywhere gives 1, so its result is marked
                // last.
                result.setLast(resultJson.optInt("eof", messageJson.optInt("eof", 1)) == 1);
                result.setRecordId(messageJson.optString("recordId", ""));
                result.setResultObject(wakeupRetString);
                result.setResultType(AIConstant.AIENGINE_MESSAGE_TYPE_JSON);
                result.setTimestamp(System.currentTimeMillis());
                mListener.onWakeup(result);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A plain wakeup result reports a wakeupValue above 0 when a word was hit.
     */
    boolean isWakeup(JSONObject resultJson) {
        return resultJson.optInt("wakeupValue") > 0;
    }

    public interface WakeupProcessorListener {

        public void onWakeupVadStart();

        public void onWakeupVadEnd(int eos);

        public void onWakeup(AIResult result);
    }
}
