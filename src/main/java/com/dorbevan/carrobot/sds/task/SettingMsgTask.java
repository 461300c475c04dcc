package com.dorbevan.carrobot.sds.task;

import com.dorbevan.aibase.common.AILog;

import org.json.JSONObject;

/**
 * Task of type 20. It only reports completion, and cancel only logs.
 */
@Deprecated
public class SettingMsgTask extends SdsTask {


    /**
     * @param scriptId 任务Id
     * @param domain   领域
     * @param data     数据
     */
    public SettingMsgTask(String scriptId, String domain, JSONObject data) {
        super(scriptId, domain, data);
        setType(20);
    }

    @Override
    public void execute() {
        notifyComplete();
    }

    @Override
    public void cancel() {
        AILog.d("SdsSettingMsgTask", "interrupt()");
    }

    @Override
    public void onEvent(Object event) {
    }
}
