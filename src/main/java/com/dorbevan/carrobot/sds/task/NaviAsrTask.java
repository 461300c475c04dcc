/*
 * Runs cloud recognition through car listening: "on" registers the task and starts listening with
 * a domain from the data, defaulting to "navi", and "off" cancels listening and the timer. Event
 * type 2 starts the timeout timer unless the task was interrupted, and a parsed result, an error
 * or cancel stops it. A timeout cancels listening and reports error 91000 through SdsBrain. Every
 * result is sent as a MSG_SEMANTIC_RESULT carrying the parser's result object.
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

import org.json.JSONObject;

/**
 * 导航引擎
 */
public class NaviAsrTask extends BaseCloudAsrTask {

    public NaviAsrTask(String name, String state, JSONObject data) {
        super(name, state, data);
    }

    @Override
    public void execute() {
        AILog.d("SdsNaviAsrTask", "execute " + getState());
        AIServerConnector voiceMgr = AIServerConnector.getInstance();
        if (TextUtils.equals("on", getState())) {
            JSONObject data = getData();
            // getData is dereferenced without a null check, so "on" needs task data.
            String domain = data.optString("domain", "navi");
            Bundle bundle = new Bundle();
            bundle.putString("domain", domain);
            voiceMgr.addTask(this);
            voiceMgr.startCarListening(bundle);
        } else if (TextUtils.equals("off", getState())) {
            voiceMgr.cancelCarListening();
            super.cancelTimer();
        }
        super.notifyComplete();
    }

    @Override
    public void cancel() {
        super.cancel();
        AILog.d("SdsNaviAsrTask", "interrupt");
        AIServerConnector.getInstance().cancelCarListening();
        super.cancelTimer();
    }

    @Override
    public void notifyError(AIError error) {
        AILog.d("SdsNaviAsrTask", "onTaskError(), error:" + error);
        // The base class reports the error first; the timer is cancelled afterwards so that no
        // timeout follows the error.
        super.notifyError(error);
        super.cancelTimer();
    }

    @Override
    public void onEvent(Object event) {
        super.onEvent(event);
        BaseSdsAsrTask.AsrEvent asrEvent = (BaseSdsAsrTask.AsrEvent) event;
        switch (asrEvent.getType()) {
            case 2:
                AILog.d("SdsNaviAsrTask", "onTaskFeedBack(), type:" + asrEvent.getType());
                // A type 2 event after interruption is ignored so the timer is not restarted for a
                // cancelled session.
                if (interrupted) {
                    AILog.w("SdsNaviAsrTask", "interrupted, received end of speech action. ignore", LogLevel.RELEASE);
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
        AILog.e("SdsNaviAsrTask", "ERROR: TIMEOUT NAVIASR=========================" + getData(), LogLevel.RELEASE);
        AIServerConnector.getInstance().cancelCarListening();
        SdsBrain.getInstance().handleError(new AIError(91000, "网络堵车了"));
    }

    @Override
    public SdsMessage parseResult(AIResult aiResult) {
        super.cancelTimer();
        JSONResultParser resultParser = new JSONResultParser(aiResult.getResultObject().toString());
        AILog.d("SdsNaviAsrTask", "ASR result: " + resultParser.toString());

        SdsMessage msg = new SdsMessage();
        msg.setMsgId(SdsMsgId.MSG_SEMANTIC_RESULT);
        // There is no raw-ASR fallback here; the semantic id is used for every result.
        msg.setData(resultParser.getResult());
        return msg;
    }
}
