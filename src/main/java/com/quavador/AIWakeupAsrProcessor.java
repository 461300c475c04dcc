/*
 * Routes combined wake-up and recognition replies. Each reply is parsed as JSON. Replies with
 * wake-up fields go to an AIWakeupProcessor, whose callbacks are relayed to this class's listener.
 * Replies with recognition fields are wrapped in an AIResult for onWakeupAsrRecResult. With a null
 * listener, events are dropped.
 */
package com.quavador;

import com.quavador.common.AIConstant;
import com.quavador.common.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 内部处理类，用于处理唤醒+识别这类返回
 *
 */
public class AIWakeupAsrProcessor {

    WakeupAsrProcessorListener mListener;
    AIWakeupProcessor mWakeupProcessor;
    

    public AIWakeupAsrProcessor(WakeupAsrProcessorListener listener) {
        mListener = listener;
        // Each relay reads mListener when it fires, so the null check happens per event rather
        // than at construction.
        mWakeupProcessor = new AIWakeupProcessor(new AIWakeupProcessor.WakeupProcessorListener() {

            @Override
            public void onWakeupVadStart() {
                if (mListener != null) {
                    mListener.onWakeupAsrVadStart();
                }
            }

            @Override
            public void onWakeupVadEnd(int eos) {
                if (mListener != null) {
                    mListener.onWakeupAsrVadEnd(eos);
                }
            }

            @Override
            public void onWakeup(AIResult result) {
                if (mListener != null) {
                    mListener.onWakeup(result);
                }
            }

        });
    }

    /**
     * 处理唤醒+识别数据，解析并通过Listener回传出去
     * 
     * @param wakeupAsrRetString 唤醒+识别返回的结果字符串
     */
    public void processWakeupAsrCallback(String wakeupAsrRetString) {
        try {
            JSONObject messageJson = new JSONObject(wakeupAsrRetString);

            Log.d("TAG", "wakeupAsrRetString:" + wakeupAsrRetString);

            // A reply without "recordId" gets an empty id.
            String recordId = messageJson.optString("recordId", "");

            // A reply whose "result" is missing or not an object throws here and is dropped by the
            // catch below.
            JSONObject resultJson = messageJson.getJSONObject("result");
            if (resultJson != null) {
                // A missing "eof" reads as 0, so only eof 1 marks the result as last.
                int eof = resultJson.optInt("eof");

                // 调用wakeup回调，可以调用onVadStart/onVadEnd/onWakeup
                if (resultJson.has("vad_status") && resultJson.has("wakeupValue")) {
                    // The whole original string is passed, so the wake-up processor parses it
                    // again itself.
                    mWakeupProcessor.processWakeupCallback(wakeupAsrRetString);

                } else if ((resultJson.has("rec") || resultJson.has("input"))) {
                    if (mListener != null) {
                        AIResult result = new AIResult();
                        result.setLast(eof == 1);
                        result.setRecordId(recordId);
                        // The entire raw reply, not just its "result" part, becomes the JSON
                        // payload.
                        result.setResultObject(wakeupAsrRetString);
                        result.setResultType(AIConstant.AIENGINE_MESSAGE_TYPE_JSON);
                        result.setTimestamp(System.currentTimeMillis());
                        mListener.onWakeupAsrRecResult(result);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The first three callbacks mirror the wake-up processor's events; the last receives
     * recognition results.
     */
    public interface WakeupAsrProcessorListener {

        public void onWakeupAsrVadStart();

        public void onWakeupAsrVadEnd(int eos);

        public void onWakeup(AIResult result);

        public void onWakeupAsrRecResult(AIResult result);
    }

}
