package com.dorbevan.carrobot.sds.task;

import android.text.TextUtils;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.aibase.common.logger.LogLevel;
import com.dorbevan.carrobot.sds.uiaction.UIAction;
import com.dorbevan.carrobot.sds.uiaction.UIActionDispatcher;

import org.json.JSONObject;

/**
 * domain and action are static. They hold the values of the most recently constructed
 * DomainViewTask, not of this instance; inputType is this task's own.
 */
public class DomainViewTask extends SdsTask {

    private static String action; //操作

    private static String domain; //领域

    //输入方式
    private final String inputType;

    public DomainViewTask(String name, String state, JSONObject data,String inputType) {
        super(name, state, data);
        setType(TASK_VIEW);
        // data must be non-null.
        String domainTemp = data.optString("domain");
        String actionTemp = data.optString("action");
        this.inputType = inputType;
        AILog.d("SdsUITaskDomain", "domain=" + domainTemp + ",action=" + actionTemp, LogLevel.RELEASE);
        // After this block, domain and action always equal the new values. The comparison only
        // skips writing values that are already equal.
        if (!TextUtils.equals(domain, domainTemp) || !TextUtils.equals(action, actionTemp)) {
            action = actionTemp;
            domain = domainTemp;
        }
    }

    public static String getDomain() {
        return domain;
    }

    public static String getAction() {
        return action;
    }

    @Override
    public void cancel() {

    }

    @Override
    public void onEvent(Object data) {

    }

    @Override
    public void execute() {
        UIAction uiAction = UIAction.fromJson(getData());
        // Uses the inputType given to this task's constructor.
        uiAction.setInputType(UIAction.InputType.getType(inputType));
        // Completion is not signalled here. The dispatcher receives this task.
        UIActionDispatcher.getInstance().dispatch(this, uiAction);
    }
}
