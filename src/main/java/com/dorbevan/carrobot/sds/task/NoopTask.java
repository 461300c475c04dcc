/*
 * Does nothing but report completion as soon as it is executed; cancel and events are ignored.
 */
package com.dorbevan.carrobot.sds.task;

import org.json.JSONObject;

/**
 * 空任务
 */
public class NoopTask extends SdsTask {

    public NoopTask(String name, String state, JSONObject data) {
        super(name, state, data);
        super.setType(8);
    }

    @Override
    public void execute() {
        notifyComplete();
    }

    @Override
    public void cancel() {
    }

    @Override
    public void onEvent(Object event) {

    }
}
