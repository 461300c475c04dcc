/*
 * Speaks the "output" text of its data with the TTS type given at construction when the state is
 * "on", and stops that TTS type when it is "off". In the "on" case the task registers itself with
 * AIServerConnector. With nonempty text it then builds a TypedTTSInfo that carries this task and
 * does not report completion itself. cancel undoes the registration and stops speech of that type
 * without reporting completion.
 */
package com.dorbevan.carrobot.sds.task;

import android.text.TextUtils;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.carrobot.asr.AIServerConnector;
import com.dorbevan.carrobot.tts.TTSManager;
import com.dorbevan.carrobot.tts.bean.TTSInfo;
import com.dorbevan.carrobot.tts.bean.TypedTTSInfo;

import org.json.JSONObject;

/**
 * 播报"output"文本的TTS任务, off状态时停止对应类型的播报
 */
public class BaseSdsTtsTask extends SdsTask {

    /**
     * Passed into each TypedTTSInfo and to stop, so only this type of speech is started or stopped
     * by the task.
     */
    private TTSInfo.TTSType ttsType;

    public BaseSdsTtsTask(String name, String state, JSONObject data, TTSInfo.TTSType type) {
        super(name, state, data);
        ttsType = type;
        setType(3);
    }

    @Override
    public void execute() {
        AIServerConnector asrHelper = AIServerConnector.getInstance();
        if (TextUtils.equals(getState(), "on")) {
            asrHelper.addTask(this);
            JSONObject data = getData();
            // Stays null when there is no data, and optString gives an empty string when the key
            // is absent; both lead to the empty-text branch below, which completes at once.
            String text = null;
            if (data != null) {
                text = data.optString("output");
            }
            if (!TextUtils.isEmpty(text)) {
                TypedTTSInfo ttsInfo = new TypedTTSInfo(ttsType, this, text, null);
                TTSManager.getInstance().speak(ttsInfo);
                AILog.d("BaseSdsTtsTask", "text to speak:" + text + ",ttsType:" + ttsType);
            } else {
                AILog.w("BaseSdsTtsTask", "RefText is empty!");
                notifyComplete();
            }
        } else if (TextUtils.equals(getState(), "off")) {
            asrHelper.removeTask(this);
            TTSManager.getInstance().stop(ttsType);
            notifyComplete();
            AILog.d("BaseSdsTtsTask", "text to stop ttsType:" + ttsType);
        } else {
            // Any state other than "on" or "off" finishes the task without speaking, stopping or
            // registering.
            AILog.w("BaseSdsTtsTask", "invalid state:" + getState());
            notifyComplete();
        }
    }

    @Override
    public void cancel() {
        AILog.d("BaseSdsTtsTask", "interrupt()");
        AIServerConnector.getInstance().removeTask(this);
        TTSManager.getInstance().stop(ttsType);
    }

    @Override
    public void onEvent(Object event) {

    }

}
