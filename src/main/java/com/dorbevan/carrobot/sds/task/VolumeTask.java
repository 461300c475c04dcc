/*
 * Posts a SwitchEvent on the EventBus based on the task state, then completes at once.
 */
package com.dorbevan.carrobot.sds.task;

import android.text.TextUtils;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.carrobot.event.SwitchEvent;

import org.json.JSONObject;

public class VolumeTask extends SdsTask {
    public VolumeTask(String name, String state, JSONObject data) {
        super(name, state, data);
    }

    @Override
    public void cancel() {

    }

    @Override
    public void onEvent(Object data) {
    }

    @Override
    public void execute() {
        String state = getState();
        AILog.d("volume","navigation tts volume state: "+state);
        // The flag is true only for state off, so off posts SwitchEvent(true) and on posts
        // SwitchEvent(false).
        boolean enable = TextUtils.equals("off", state);
        de.greenrobot.event.EventBus.getDefault().post(new SwitchEvent(enable));
        super.notifyComplete();
    }
}
