/*
 * Checks BtCommServiceConnector.isSupported with the "phone" and "content" fields, reports an
 * error when the check fails, and then completes. cancel does nothing. onEvent builds a feedback
 * message locally but does not send it.
 */
package com.dorbevan.carrobot.sds.task;

import com.quavador.AIError;
import com.dorbevan.aibase.common.AILog;
import com.dorbevan.carrobot.bluetoothsync.BtCommServiceConnector;
import com.dorbevan.carrobot.sds.SdsMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class SmsSendTask extends SdsTask {

    final public static String TAG = SmsSendTask.class.getSimpleName();

    public SmsSendTask(String scriptId, String task, JSONObject data) {
        super(scriptId, task, data);
        setType(6);
    }

    @Override
    public void cancel() {

    }

    @Override
    public void onEvent(Object event) {
        try {
            SdsMessage feedbackMsg = new SdsMessage();
            JSONObject data = new JSONObject();
            data.put("state", 0);
            data.put("errmsg", "");
            feedbackMsg.setData(data);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void execute() {
        JSONObject data = getData();
        SdsMessage feedbackMsg = null;
        // With null data no check runs and the task goes straight to completion.
        if (data != null) {
            // Missing fields become "" through optString before they are passed to the connector.
            String phone = data.optString("phone");
            String content = data.optString("content");
            // A failed check reports the error but does not return: the content is still logged
            // and notifyComplete still runs.
            if (!BtCommServiceConnector.getInstance().isSupported(phone, content)) {
                //抛出错误异常，给出相应提示
                notifyError(new AIError("70900", "短信发送失败，请检查蓝牙连接及手机网络"));
            }
            AILog.d(TAG, "send message: " + content);
        }
        super.notifyComplete();
        if (feedbackMsg != null) notifyFeedback(feedbackMsg);
    }

}
