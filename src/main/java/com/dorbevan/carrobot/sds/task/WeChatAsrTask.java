/*
 * Starts or stops local listening through the AIServerConnector singleton. It turns each engine
 * result into an MSG_ASR_RESULT message that holds the result JSON.
 */
package com.dorbevan.carrobot.sds.task;

import android.text.TextUtils;
import android.util.Log;

import com.quavador.AIResult;
import com.dorbevan.carrobot.asr.AIServerConnector;
import com.dorbevan.carrobot.sds.SdsMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class WeChatAsrTask extends BaseSdsAsrTask {
    public WeChatAsrTask(String name,String state,JSONObject data) {
        super(name,state,data);
    }

    @Override
    public SdsMessage parseResult(AIResult aiResult) {
        SdsMessage sdsMessage = new SdsMessage();
        sdsMessage.setMsgId(SdsMsgId.MSG_ASR_RESULT);
        try {
            JSONObject resultJson = new JSONObject(aiResult.getResultObject().toString());
            sdsMessage.setData(resultJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sdsMessage;
    }

    @Override
    public void cancel() {
        AIServerConnector connector = AIServerConnector.getInstance();
        connector.cancelLocalListening();
    }

    @Override
    public void execute() {
        AIServerConnector connector = AIServerConnector.getInstance();
        // Registers this task with the connector before listening starts; a state other than on or
        // off does nothing.
        if (TextUtils.equals("on",getState())) {
            Log.d("SdsWeChatAsrTask", "SdsWeChatAsrTask, execute() on");

            connector.addTask(this);
            connector.startLocalListening();
        } else if(TextUtils.equals("off",getState())) {
            connector.cancelLocalListening();
        }

        // Reports completion at once in every state, without waiting for a recognition result.
        super.notifyComplete();
    }
}
