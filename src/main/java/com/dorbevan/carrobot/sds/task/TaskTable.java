/*
 * Builds the ordered list of task queues for one dialog step from a JSON result string. Each inner
 * array of result.task_list becomes one queue of tasks made by SdsTask.fromJson, kept in array
 * order. The top-level recordId and inputType are applied before any task is built.
 */
package com.dorbevan.carrobot.sds.task;

import com.dorbevan.carrobot.LauncherApplication;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskTable extends ArrayList<Queue<SdsTask>> {
    private TaskTable(String jsonString) {
        inflateTable(jsonString);
    }

    private void inflateTable(String jsonString) {

        try {
            JSONObject resultJson = new JSONObject(jsonString);

            JSONObject resultObj = resultJson.optJSONObject("result");
            String recordId = resultJson.optString("recordId");
            String inputType = resultJson.optString("inputType");
            // The record id is stored in the application-wide holder even when result or task_list
            // is missing.
            LauncherApplication.getInstance().getRecordHolder().setRecordId(recordId);
            if (resultObj != null) {
                JSONArray taskTableJson = resultObj.optJSONArray("task_list");
                if (taskTableJson != null) {
                    for (int i = 0; i < taskTableJson.length(); i++) {
                        JSONArray taskQueueJson = (JSONArray) taskTableJson.get(i);
                        if (taskQueueJson != null) {
                            Queue<SdsTask> taskQueue = new LinkedList<>();
                            for (int j = 0; j < taskQueueJson.length(); j++) {
                                JSONObject taskJsonObject = taskQueueJson.optJSONObject(j);
                                // Copies the top-level input type into every task so fromJson can
                                // hand it to view tasks; a missing one is stored as an empty
                                // string.
                                taskJsonObject.put("inputType", inputType);
                                SdsTask sdsTask = SdsTask.fromJson(taskJsonObject);

                                // Tasks the factory returns as null are dropped. A queue left
                                // empty is not added: nothing in it would ever complete, and the
                                // executor would wait on it for good.
                                if (sdsTask != null) {
                                    taskQueue.add(sdsTask);
                                }
                            }
                            if (!taskQueue.isEmpty()) add(taskQueue);
                        }
                    }
                }

            }

        } catch (JSONException e) {
            // Malformed JSON only prints the stack trace. Queues added before the failure stay, so
            // the table may be partial or empty.
            e.printStackTrace();
        }
    }

    /**
     * Never returns null, but an unknown task name still escapes from fromJson as
     * AndroidRuntimeException.
     */
    public static TaskTable createTable(String jsonString) {

        return new TaskTable(jsonString);
    }

    private static final long serialVersionUID = 1024L;
}
