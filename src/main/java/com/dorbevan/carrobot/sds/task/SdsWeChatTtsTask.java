/*
 * Speaks the data's "output" text as WeChat-type speech when the state is "on", and stops WeChat
 * speech when it is "off". VisibleEvent(false) is posted just before speaking, and the listener
 * posts VisibleEvent(true) on completion or error. The task registers with AIServerConnector while
 * on, and unregisters on "off" or cancel.
 */
package com.dorbevan.carrobot.sds.task;

import android.text.TextUtils;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.carrobot.asr.AIServerConnector;
import com.dorbevan.carrobot.event.VisibleEvent;
import com.dorbevan.carrobot.tts.TTSManager;
import com.dorbevan.carrobot.tts.bean.TTSInfo;
import com.dorbevan.carrobot.tts.bean.WeChatTTSInfo;

import org.json.JSONObject;

public class SdsWeChatTtsTask extends SdsTask {

    public SdsWeChatTtsTask(String name, String state, JSONObject data) {
        super(name, state, data);
        // Uses the same type code as BaseSdsTtsTask.
        setType(3);
    }

    TTSInfo.Listener ttsCallback = new TTSInfo.Listener() {
        @Override
        public void onComplete() {
            de.greenrobot.event.EventBus.getDefault().post(new VisibleEvent(true));
        }

        @Override
        public void onError() {
            de.greenrobot.event.EventBus.getDefault().post(new VisibleEvent(true));
        }
    };

    @Override
    public void execute() {
        AIServerConnector asrHelper = AIServerConnector.getInstance();
        if (TextUtils.equals(getState(), "on")) {
            asrHelper.addTask(this);
            JSONObject data = getData();
            String text = null;
            // Null data or a missing key both end in the empty-text branch, which completes at
            // once without speaking.
            if (data != null) {
                text = data.optString("output");
            }
            if (!TextUtils.isEmpty(text)) {
                WeChatTTSInfo ttsInfo = new WeChatTTSInfo(this, text);
                ttsInfo.setListener(ttsCallback);
                // Sent before speak. If the listener fires during speak, its VisibleEvent(true)
                // then comes last and is not overwritten.
                de.greenrobot.event.EventBus.getDefault().post(new VisibleEvent(false));
                TTSManager.getInstance().speak(ttsInfo);
            } else {
                AILog.w("SdsWeChatTtsTask", "RefText is empty!");
                notifyComplete();
            }
        } else if (TextUtils.equals(getState(), "off")) {
            asrHelper.removeTask(this);
            TTSManager.getInstance().stop(TTSInfo.TTSType.WeChatType);
            notifyComplete();
        } else {
            // Unknown states finish the task without touching speech or registration.
            AILog.w("SdsWeChatTtsTask", "invalid state:" + getState());
            notifyComplete();
        }
    }

    @Override
    public void cancel() {
        AILog.d("SdsWeChatTtsTask", "interrupt()");
        // Unlike the "off" path, cancel does not report completion.
        AIServerConnector.getInstance().removeTask(this);
        TTSManager.getInstance().stop(TTSInfo.TTSType.WeChatType);
    }

    @Override
    public void onEvent(Object e) {

    }
}
