/*
 * Posts a WakeupEvent, which takes no arguments, on the default EventBus and completes at once,
 * whatever its data and state hold. cancel and onEvent do nothing.
 */
package com.dorbevan.carrobot.sds.task;

import com.dorbevan.carrobot.event.WakeupEvent;

import org.json.JSONObject;

public class SdsNoArgEventTask extends SdsTask {
    public SdsNoArgEventTask(String name, String state, JSONObject data) {
        super(name, state, data);
        setType(24);
    }

    @Override
    public void execute() {
        JSONObject jsonObject = getData();
        de.greenrobot.event.EventBus.getDefault().post(new WakeupEvent());
        super.notifyComplete();
    }

    @Override
    public void cancel() {

    }

    @Override
    public void onEvent(Object event) {

    }
}
