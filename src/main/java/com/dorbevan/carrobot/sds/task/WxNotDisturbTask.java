/*
 * Posts a TextEvent carrying the wx_id from the task data on the EventBus, then completes.
 */
package com.dorbevan.carrobot.sds.task;

import com.dorbevan.carrobot.event.TextEvent;

import org.json.JSONObject;

public class WxNotDisturbTask extends SdsTask {
    public WxNotDisturbTask(String name, String state, JSONObject data) {
        super(name, state, data);
        setType(19);
    }

    @Override
    public void cancel() {

    }

    @Override
    public void onEvent(Object data) {

    }

    @Override
    public void execute() {
        JSONObject data = getData();
        // A missing wx_id is posted as an empty string, because optString defaults to that.
        String wx_id = data.optString("wx_id");
        de.greenrobot.event.EventBus.getDefault().post(new TextEvent(wx_id));

        super.notifyComplete();
    }
}
