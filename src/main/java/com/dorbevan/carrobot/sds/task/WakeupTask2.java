/*
 * Starts or stops select-wakeup on the shared AIServerConnector according to the "on"/"off" state.
 * It turns a wakeup result into a wakeup result message carrying the recognised text under "rec".
 * Registering with the connector when "on" lets the connector deliver results to handleWakeup.
 */
package com.dorbevan.carrobot.sds.task;

import android.text.TextUtils;

import com.dorbevan.carrobot.asr.AIServerConnector;
import com.dorbevan.carrobot.sds.SdsMessage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @description: 唤醒的实现
 */
public class WakeupTask2 extends BaseSdsWakeupTask {

    public WakeupTask2(String name, String state, JSONObject data) {
        super(name, state, data);
        setType(2);
    }

    @Override
    public void execute() {
        AIServerConnector instance = AIServerConnector.getInstance();
        // Other states change nothing, yet completion is still reported below.
        if (TextUtils.equals("on", getState())) {
            instance.addTask(this);
            instance.startSelectWakeup();
        } else if (TextUtils.equals("off", getState())) {
            instance.stopSelectWakeup();
        }
        super.notifyComplete();
    }

    @Override
    public void cancel() {
        // Cancel stops select-wakeup whatever the current state.
        AIServerConnector.getInstance().stopSelectWakeup();
    }

    @Override
    public SdsMessage handleWakeup(AIServerConnector.WakeupResult nbest) {
        SdsMessage msg = new SdsMessage();
        msg.setMsgId(SdsMsgId.MSG_WAKEUP_RESULT);
        JSONObject json = new JSONObject();
        try {
            json.put("rec", nbest.getText());
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // Data is set in finally so the message always carries a JSON object; if getText
            // returns null, org.json's put removes the key and the data is {}.
            msg.setData(json);
        }
        return msg;
    }
}
