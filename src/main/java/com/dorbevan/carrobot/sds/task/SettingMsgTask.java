/*
 * Deprecated task that completes immediately on execute and does nothing else; cancel only logs
 * and onEvent ignores its input.
 */
package com.dorbevan.carrobot.sds.task;

import com.dorbevan.aibase.common.AILog;

import org.json.JSONObject;

@Deprecated
public class SettingMsgTask extends SdsTask {


    /**
     * @param name     任务名
     * @param state    状态（on、off）
     * @param data     数据
     */
    public SettingMsgTask(String name, String state, JSONObject data) {
        super(name, state, data);
        setType(20);
    }

    @Override
    public void execute() {
        // Completion is synchronous, so there is never any pending work for cancel to stop.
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
