/*
 * Forwards gesture results: execute completes at once, and each event given to onEvent is wrapped
 * as {"result": text} in a MSG_GESTURE_RESULT message and passed on as feedback.
 */
package com.dorbevan.carrobot.sds.task;

import org.json.JSONException;
import org.json.JSONObject;

import com.dorbevan.carrobot.sds.SdsMessage;

/**
 * 手势任务
 */
public class GestureTask extends SdsTask {

    public GestureTask(String name, String state, JSONObject data) {
        super(name, state, data);
        super.setType(5);
    }

    @Override
    public void execute() {
        super.notifyComplete();
    }

    @Override
    public void cancel() {
    }

    @Override
    public void onEvent(Object event) {
        // The event must be a String; anything else throws ClassCastException at the cast below.
        SdsMessage msg = new SdsMessage();
        JSONObject data = new JSONObject();
        try {
            // 结果组装成json
            data.put("result", (String) event);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        msg.setMsgId(SdsMsgId.MSG_GESTURE_RESULT);
        msg.setData(data);
        super.notifyFeedback(msg);
    }
}
