package com.dorbevan.carrobot.sds.task;

import com.dorbevan.carrobot.event.LabelEvent;

import org.json.JSONObject;

/**
 * Posts the data's "candidate" string as a LabelEvent on the default EventBus and completes at
 * once; an absent key posts an empty string. cancel and onEvent do nothing.
 */
public class SdsCandidateTask extends SdsTask {
    public SdsCandidateTask(String name, String state, JSONObject data) {
        super(name, state, data);
        setType(12);
    }

    @Override
    public void execute() {
        JSONObject jsonObject = getData();
        String candidate = jsonObject.optString("candidate");
        de.greenrobot.event.EventBus.getDefault().post(new LabelEvent(candidate));
        super.notifyComplete();
    }

    @Override
    public void cancel() {

    }

    @Override
    public void onEvent(Object event) {

    }
}
