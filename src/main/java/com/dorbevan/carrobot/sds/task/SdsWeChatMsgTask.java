/*
 * Speaks a queued incoming WeChat message for the data's wx_id when the state is "on", and stops
 * WeChat speech when it is "off". VisibleEvent(false) is posted right after speech starts, and the
 * listener posts VisibleEvent(true) on completion or error. Text and audio messages obtained from
 * the queue are also saved to the replay queue that SdsWeChatRespeakTask reads.
 */
package com.dorbevan.carrobot.sds.task;

import android.text.TextUtils;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.carrobot.asr.AIServerConnector;
import com.dorbevan.carrobot.bean.WeChatIncomingMsgInfo;
import com.dorbevan.carrobot.event.VisibleEvent;
import com.dorbevan.carrobot.tts.TTSManager;
import com.dorbevan.carrobot.tts.bean.TTSInfo;
import com.dorbevan.carrobot.tts.bean.WeChatTTSInfo;
import com.dorbevan.carrobot.wechat.utils.WxIncomingMsgQueue;

import org.json.JSONObject;

public class SdsWeChatMsgTask extends SdsTask {

    public SdsWeChatMsgTask(String name, String state, JSONObject data) {
        super(name, state, data);
        setType(TASK_WX_TTS);
    }

    /**
     * Attached to this task's TTS item; both outcomes restore visibility in the same way.
     */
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
            // 播报微信消息
            String weChatID = this.getData().optString("wx_id");
            // Asks WxIncomingMsgQueue for a message for this id; when it returns null the task
            // completes at once.
            WeChatIncomingMsgInfo pollMsgInfo = WxIncomingMsgQueue.getInstance().pollMsgInfo(weChatID);
            if (pollMsgInfo == null) {
                AILog.e("SdsWeChatTtsTask", "SdsWeChatMsgTask, execute(), pollMsgInfo == null");
                notifyComplete();
            } else {
                WeChatTTSInfo ttsInfo = WeChatTTSInfo.fromMsgInfo(this, pollMsgInfo);
                // A null TTS item means there is nothing to speak, so the task completes instead
                // of leaving it to speech.
                if (ttsInfo != null) {
                    ttsInfo.setListener(ttsCallback);
                    TTSManager.getInstance().speak(ttsInfo);
                    de.greenrobot.event.EventBus.getDefault().post(new VisibleEvent(false));
                } else {
                    notifyComplete();
                }
                //需要保存播放的微信，提供给重播接口使用
                WeChatIncomingMsgInfo.MsgType msgType = pollMsgInfo.getType();
                // Saved for replay whenever it is text or audio, even if no TTS item was built
                // above; other message types are not saved.
                if (msgType == WeChatIncomingMsgInfo.MsgType.TYPE_TEXT || msgType == WeChatIncomingMsgInfo.MsgType.TYPE_AUDIO) {
                    WxIncomingMsgQueue.getInstance().addRespeakMsg(pollMsgInfo);
                }
            }
        } else if (TextUtils.equals(getState(), "off")) {
            asrHelper.removeTask(this);
            // Stops only WeChat-type speech, leaving other TTS types running.
            TTSManager.getInstance().stop(TTSInfo.TTSType.WeChatType);
            notifyComplete();
        } else {
            AILog.w("SdsWeChatTtsTask", "invalid state:" + getState());
            notifyComplete();
        }
    }

    @Override
    public void cancel() {
        AIServerConnector.getInstance().removeTask(this);
        TTSManager.getInstance().stop(TTSInfo.TTSType.WeChatType);
    }

    @Override
    public void onEvent(Object event) {

    }
}
