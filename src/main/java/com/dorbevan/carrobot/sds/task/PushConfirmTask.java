/*
 * Turns a push-message confirmation into a ResponseEvent on the default greenrobot EventBus,
 * carrying true when the state is "on" together with the task data, then completes at once; cancel
 * and onEvent do nothing.
 */
package com.dorbevan.carrobot.sds.task;

import android.text.TextUtils;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.carrobot.event.ResponseEvent;

import org.json.JSONObject;

/**
 * 推送消息的确认
 */
public class PushConfirmTask extends SdsTask {

    public PushConfirmTask(String name, String state, JSONObject data) {
        super(name, state, data);
        setType(22);
    }

    @Override
    public void cancel() {

    }

    @Override
    public void onEvent(Object event) {

    }

    @Override
    public void execute() {
        // Any state other than "on", including null, is posted as false.
        boolean isOn = TextUtils.equals("on", getState());
        AILog.d("SdsPushProcessTask", "PushMsgConfirmEvent execute()");
        de.greenrobot.event.EventBus.getDefault().post(new ResponseEvent(isOn, getData()));
        super.notifyComplete();
    }

}
