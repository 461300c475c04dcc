/*
 * Drives a local listening session on the shared AIServerConnector from the task state, "on" to
 * start and "off" to stop. While on, it arms a timeout when the recogniser reports event type 2
 * and disarms it on a result, an error, a cancel or "off". The task registers itself with the
 * connector before listening starts, so the connector can route events to onEvent and results to
 * parseResult. A timeout cancels mixed listening and hands an error to SdsBrain. A result is
 * wrapped as an ASR result message.
 */
package com.dorbevan.carrobot.sds.task;

import android.text.TextUtils;

import com.quavador.AIError;
import com.quavador.AIResult;
import com.dorbevan.aibase.common.AILog;
import com.dorbevan.aibase.common.logger.LogLevel;
import com.dorbevan.carrobot.asr.AIServerConnector;
import com.dorbevan.carrobot.sds.SdsBrain;
import com.dorbevan.carrobot.sds.SdsMessage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @description: 手机语义
 */
public class PhoneAsrTask extends BaseCloudAsrTask {
    public PhoneAsrTask(String name, String state, JSONObject data) {
        super(name, state, data);
    }

    @Override
    public void execute() {
        AIServerConnector instance = AIServerConnector.getInstance();
        // States other than "on" or "off" start and stop nothing, but completion is still
        // signalled below.
        if (TextUtils.equals("on", getState())) {
            // Registration comes before startLocalListening so events raised as soon as listening
            // begins can reach this task.
            instance.addTask(this);
            instance.startLocalListening();
        } else if (TextUtils.equals("off", getState())) {
            instance.cancelLocalListening();
            super.cancelTimer();
        }
        // Completion is signalled at once for every state; recognition output arrives later
        // through onEvent and parseResult.
        super.notifyComplete();
    }


    @Override
    public void cancel() {
        super.cancel();
        AILog.d("SdsPhoneAsrTask", "interrupt()");
        AIServerConnector.getInstance().cancelLocalListening();
        super.cancelTimer();
    }

    @Override
    public void notifyError(AIError error) {
        super.notifyError(error);
        AILog.d("SdsPhoneAsrTask", "onTaskError(), error:" + error);
        super.cancelTimer();
    }

    @Override
    public void onEvent(Object event) {
        super.onEvent(event);
        // The cast assumes every event delivered here is an AsrEvent; any other type throws
        // ClassCastException.
        final BaseSdsAsrTask.AsrEvent asrEvent = (BaseSdsAsrTask.AsrEvent) event;
        switch (asrEvent.getType()) {
            case 2:
                AILog.d("SdsPhoneAsrTask", "SdsLocalAsrTask, onTaskFeedBack(), type:" + asrEvent.getType());

                // Type 2 is logged as end of speech; when the inherited interrupted flag is set,
                // no timer is armed, so an interrupted session raises no late timeout.
                if (interrupted) {
                    AILog.w("SdsPhoneAsrTask", "interrupted, received end of speech action. ignore", LogLevel.RELEASE);
                    break;
                }
                // This is the only place the timer is armed; parseResult, notifyError, cancel and
                // the "off" branch all stop it again.
                super.startTimer();
                break;

            default:
                break;
        }
    }

    @Override
    protected void onTimeout() {
        AILog.e("SdsPhoneAsrTask", "ERROR: TIMEOUT LocalASR=========================" + getData(), LogLevel.RELEASE);
        AIServerConnector.getInstance().cancelMixListening();
        SdsBrain.getInstance().handleError(new AIError(70904, "语音超时了,请重试"));
    }

    @Override
    public SdsMessage parseResult(AIResult nbest) {
        // The timer is stopped first so a result arriving near the deadline does not also trigger
        // onTimeout.
        super.cancelTimer();
        SdsMessage msg = new SdsMessage();
        msg.setMsgId(SdsMsgId.MSG_ASR_RESULT);
        try {
            // The result object is round-tripped through its string form into a new JSONObject; if
            // parsing fails, the message is returned without data.
            msg.setData(new JSONObject(nbest.getResultObject().toString()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return msg;
    }
}
