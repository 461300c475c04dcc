/*
 * Forwards a settings command to subscribers by posting a SettingEvent on the default EventBus,
 * built from the data's "type" and "output" fields with the task itself as the first argument.
 */
package com.dorbevan.carrobot.sds.task;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.carrobot.event.SettingEvent;

import org.json.JSONObject;

public class SettingTask extends SdsTask {

    public SettingTask(String name, String state, JSONObject data) {
        super(name, state, data);
        setType(26);
    }

    @Override
    public void cancel() {
        AILog.d("SdsSettingTask", "interrupt()");
    }

    @Override
    public void execute() {
        JSONObject data = getData();
        // optString without a fallback returns "" for a missing key, so Type.getType receives an
        // empty string rather than null.
        String type = data.optString("type");
        String output = data.optString("output");
        de.greenrobot.event.EventBus.getDefault().post(new SettingEvent(this, SettingEvent.Type
                .getType(type), output));
        AILog.d("SdsSettingTask", "execute()");
    }

    @Override
    public void onEvent(Object event) {

    }

}
