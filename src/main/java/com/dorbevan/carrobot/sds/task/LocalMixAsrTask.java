/*
 * Follows the local engine task's flow: "on" registers the task and starts local listening, "off"
 * cancels local listening, and execute completes at once, while cancel calls cancelMixListening.
 * Results are forwarded unchanged as MSG_ASR_RESULT data.
 */
package com.dorbevan.carrobot.sds.task;

import android.text.TextUtils;

import com.quavador.AIResult;
import com.dorbevan.carrobot.asr.AIServerConnector;
import com.dorbevan.carrobot.sds.SdsMessage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 本地混合识别引擎
 */
public class LocalMixAsrTask extends BaseSdsAsrTask {

    public LocalMixAsrTask(String name, String state, JSONObject data) {
        super(name, state, data);
    }

    @Override
    public void execute() {
        AIServerConnector voiceMgr = AIServerConnector.getInstance();
        if (TextUtils.equals("on", getState())) {
            voiceMgr.addTask(this);
            voiceMgr.startLocalListening();
        } else if (TextUtils.equals("off", getState())) {
            voiceMgr.cancelLocalListening();
        }
        super.notifyComplete();
    }

    @Override
    public void cancel() {
        AIServerConnector.getInstance().cancelMixListening();
    }

    @Override
    public SdsMessage parseResult(AIResult aiResult) {
        SdsMessage msg = new SdsMessage();
        msg.setMsgId(SdsMsgId.MSG_ASR_RESULT);
        try {
            // A parse failure is only logged; the message then goes out with no data set.
            JSONObject data = new JSONObject(aiResult.getResultObject().toString());
            msg.setData(data);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return msg;
    }
}
