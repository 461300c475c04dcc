/*
 * Posts a ValueEvent carrying the index from the task data on the EventBus, then completes.
 */
package com.dorbevan.carrobot.sds.task;

import com.dorbevan.carrobot.event.ValueEvent;

import org.json.JSONObject;

public class WxRecentContactTask extends SdsTask {
    public WxRecentContactTask(String name, String state, JSONObject data) {
        super(name, state, data);
        setType(15);
    }

    @Override
    public void cancel() {

    }

    @Override
    public void onEvent(Object data) {

    }

    @Override
    public void execute() {
        JSONObject dataJson = this.getData();
        // optInt gives 0 when index is missing or not a number, so such data posts index 0.
        int index = dataJson.optInt("index");
        de.greenrobot.event.EventBus.getDefault().post(new ValueEvent(index));

        super.notifyComplete();
    }
}
