/*
 * Builds a one-task table that turns mix recognition on for a given domain, and hands it to
 * SdsBrain on submit. The JSON is
 * {"result":{"task_list":[[{"state":"on","name":"task_asr","data":{"domain":…,"res":"ASR_MIX"}}]]}},
 * so task_list is an array of arrays, here one holding a single task.
 */
package com.dorbevan.carrobot.sds.task;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.aibase.common.logger.LogLevel;
import com.dorbevan.carrobot.sds.SdsBrain;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 本地假asr结果插入任务
 */
public class MockMixAsrTask {

    /**
     * Stays null if building the JSON fails, and submit then injects null.
     */
    private TaskTable taskTable = null;

    public MockMixAsrTask(String domain) {
        //mix=on
        JSONObject table = new JSONObject();
        JSONObject result = new JSONObject();
        JSONArray taskList = new JSONArray();
        try {

            JSONObject task = new JSONObject();
            task.put("state", "on");
            task.put("name", "task_asr");
            JSONObject data = new JSONObject();
            data.put("domain", domain);
            data.put("res", "ASR_MIX");

            task.put("data", data);
            JSONArray taskArray = new JSONArray();
            taskArray.put(task);
            taskList.put(taskArray);
            result.put("task_list", taskList);
            table.put("result", result);
            AILog.d("SdsMockMixAsrTask", "SdsMockMixAsrTask, tasktable: " + table.toString() , LogLevel.RELEASE);
            taskTable = TaskTable.createTable(table.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void submit() {
        SdsBrain.getInstance().injectTaskTable(taskTable);
    }
}
