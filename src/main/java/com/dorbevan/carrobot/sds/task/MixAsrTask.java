/*
 * Runs cloud mixed recognition: "on" registers with AIServerConnector and starts mix listening
 * with the forced and dialogue domains from the task data, and "off" cancels listening and the
 * timer. The timeout timer is started by event type 2 rather than by execute, and stopped when a
 * result is parsed, on error or on cancel. A timeout cancels listening and reports error 91000
 * through SdsBrain. parseResult sends a semantic message when the parser finds an input, and
 * otherwise sends the raw result as an ASR message.
 */
package com.dorbevan.carrobot.sds.task;

import android.os.Bundle;
import android.text.TextUtils;

import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.common.JSONResultParser;
import com.dorbevan.aibase.common.AILog;
import com.dorbevan.aibase.common.logger.LogLevel;
import com.dorbevan.carrobot.asr.AIServerConnector;
import com.dorbevan.carrobot.sds.SdsBrain;
import com.dorbevan.carrobot.sds.SdsMessage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 云端混合识别引擎
 */
public class MixAsrTask extends BaseCloudAsrTask {

    public MixAsrTask(String name, String state, JSONObject data) {
        super(name, state, data);
    }

    @Override
    public void execute() {
        AIServerConnector voiceMgr = AIServerConnector.getInstance();
        if (TextUtils.equals("on", getState())) {
            voiceMgr.addTask(this);
            JSONObject data = getData();
            // Missing keys give null here, so the bundle then carries null for domain or
            // dlg_domain.
            String forceDomain = data.optString("forceDomain", null);
            String domain = data.optString("domain", null);
            Bundle bundle = new Bundle();
            bundle.putString("domain", forceDomain);
            bundle.putString("dlg_domain", domain);
            voiceMgr.startMixListening(bundle);
        } else if (TextUtils.equals("off", getState())) {
            voiceMgr.cancelMixListening();
            super.cancelTimer();
        }
        super.notifyComplete();
    }

    @Override
    public void cancel() {
        super.cancel();
        AILog.d("SdsMixAsrTask", "interrupt()");
        AIServerConnector.getInstance().cancelMixListening();
        super.cancelTimer();
    }

    @Override
    public void notifyError(AIError error) {
        super.notifyError(error);
        AILog.d("SdsMixAsrTask", "onTaskError(), error:" + error);
        super.cancelTimer();
    }

    @Override
    public void onEvent(Object event) {
        super.onEvent(event);
        BaseSdsAsrTask.AsrEvent asrEvent = (BaseSdsAsrTask.AsrEvent) event;
        switch (asrEvent.getType()) {
            case 2:
                AILog.d("SdsMixAsrTask", "SdsMixAsrTask, onTaskFeedBack(), type:" + asrEvent.getType());
                // Once interrupted, a late type 2 event must not restart the timer, which could
                // otherwise fire a timeout error after cancel.
                if (interrupted) {
                    AILog.w("SdsMixAsrTask", "interrupted, received end of speech action. ignore", LogLevel.RELEASE);
                    return;
                }
                super.startTimer();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onTimeout() {
        AILog.e("SdsMixAsrTask", "ERROR: TIMEOUT MIXASR=========================" + getData(), LogLevel.RELEASE);
        AIServerConnector.getInstance().cancelMixListening();
        SdsBrain.getInstance().handleError(new AIError(91000, "网络堵车了"));
    }

    @Override
    public SdsMessage parseResult(AIResult aiResult) {
        // Stopped first so that a result arriving near the deadline does not also trigger
        // onTimeout.
        super.cancelTimer();
        String resultStr = aiResult.getResultObject().toString();
        JSONResultParser parser = new JSONResultParser(resultStr);
        JSONObject result = parser.getResult();
        String rec = parser.getInput();
        SdsMessage msg = new SdsMessage();
        // With no input from the parser, the raw JSON is forwarded as MSG_ASR_RESULT; with an
        // input, only the parser's result object goes out as MSG_SEMANTIC_RESULT.
        if (rec == null) {
            msg.setMsgId(SdsMsgId.MSG_ASR_RESULT);
            JSONObject data = null;
            try {
                data = new JSONObject(resultStr);
                msg.setData(data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            msg.setMsgId(SdsMsgId.MSG_SEMANTIC_RESULT);
            msg.setData(result);
        }

        return msg;
    }
}
