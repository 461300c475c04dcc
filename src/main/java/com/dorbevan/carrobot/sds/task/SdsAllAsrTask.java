/*
 * Task of type TASK_ASR whose execute only stops listening when the state is "off" and then
 * completes at once; "on" is only logged. Each event it receives is taken as an AIResult and
 * forwarded as an MSG_ASR_RESULT feedback message.
 */
package com.dorbevan.carrobot.sds.task;

import android.text.TextUtils;

import com.quavador.AIResult;
import com.dorbevan.aibase.common.AILog;
import com.dorbevan.carrobot.asr.AIServerConnector;
import com.dorbevan.carrobot.sds.SdsMessage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * off状态时停止监听, 收到的ASR结果作为反馈消息上报
 */

public class SdsAllAsrTask extends SdsTask {

    public SdsAllAsrTask(String name, String state, JSONObject data) {
        super(name, state, data);
        setType(TASK_ASR);
    }

    @Override
    public void execute() {
        AIServerConnector asrHelper = AIServerConnector.getInstance();
        if (TextUtils.equals(getState(), "on")) {
            AILog.w("SdsAllAsrTask", "SdsAllAsrTask not allow state on!");
        } else if (TextUtils.equals(getState(), "off")) {
            asrHelper.stopListening();
        }
        // Completion is reported for every state, including "on" and unknown ones.
        super.notifyComplete();
    }

    @Override
    public void cancel() {

    }

    @Override
    public void onEvent(Object event) {
        SdsMessage sdsMessage = new SdsMessage();
        sdsMessage.setMsgId(SdsMsgId.MSG_ASR_RESULT);
        try {
            // The result object is re-parsed from its string form; on a JSONException the message
            // is still sent, just without data.
            sdsMessage.setData(new JSONObject(((AIResult) event).getResultObject().toString()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        notifyFeedback(sdsMessage);
    }
    
}
