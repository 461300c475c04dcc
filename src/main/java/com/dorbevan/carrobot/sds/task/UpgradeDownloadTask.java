/*
 * Sends the upgrade broadcast when the task state is on, then reports completion, so the task
 * finishes immediately in every state.
 */
package com.dorbevan.carrobot.sds.task;

import android.text.TextUtils;

import com.dorbevan.carrobot.upgrade.UpgradeServiceConnector;

import org.json.JSONObject;

public class UpgradeDownloadTask extends SdsTask {
    public UpgradeDownloadTask(String name, String state, JSONObject data) {

        super(name, state, data);
        setType(SdsTask.TASK_UPGRADE);
    }

    @Override
    public void execute() {
        if(TextUtils.equals("on", getState())){
            UpgradeServiceConnector.getInstance().sendUpgradeBroadcast();
        }
        // Completion does not wait for any download.
        super.notifyComplete();
    }

    @Override
    public void cancel() {

    }

    @Override
    public void onEvent(Object o) {

    }
}
