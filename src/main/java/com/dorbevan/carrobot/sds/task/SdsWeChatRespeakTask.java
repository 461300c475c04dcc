/*
 * Replays the saved WeChat messages from the replay queue of WxIncomingMsgQueue when the state is
 * "on", and stops WeChat speech when it is "off". Each saved message is turned into a
 * WeChatTTSInfo. Those that convert are handed to speakQueue as one list together with a listener
 * that posts VisibleEvent(true) on completion or error. VisibleEvent(false) is posted just before
 * that.
 */
package com.dorbevan.carrobot.sds.task;

import android.text.TextUtils;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.carrobot.asr.AIServerConnector;
import com.dorbevan.carrobot.bean.WeChatIncomingMsgInfo;
import com.dorbevan.carrobot.countly.CountlyTracker;
import com.dorbevan.carrobot.countly.EventNameMapper;
import com.dorbevan.carrobot.event.VisibleEvent;
import com.dorbevan.carrobot.tts.TTSManager;
import com.dorbevan.carrobot.tts.bean.TTSInfo;
import com.dorbevan.carrobot.tts.bean.WeChatTTSInfo;
import com.dorbevan.carrobot.wechat.utils.WxIncomingMsgQueue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SdsWeChatRespeakTask extends SdsTask {

    public SdsWeChatRespeakTask(String name, String state, JSONObject data) {
        super(name, state, data);
        setType(16);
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
        AILog.d("SdsWeChatRespeakMsgTask", "execute()");

        AIServerConnector asrHelper = AIServerConnector.getInstance();
        if (TextUtils.equals(getState(), "on")) {
            asrHelper.addTask(this);
            // 播报微信消息
            List<WeChatIncomingMsgInfo> msgQueue = WxIncomingMsgQueue.getInstance().getRespeakMsgQueue();
            // A null or empty replay queue completes at once and reports no analytics event.
            if (msgQueue != null && msgQueue.size() > 0) {
                List<TTSInfo> ttsList = new ArrayList<>();
                // Messages whose conversion returns null are skipped; for example, three saved
                // messages with one failing give a list of two.
                for (WeChatIncomingMsgInfo msgInfo : msgQueue) {
                    WeChatTTSInfo ttsInfo = WeChatTTSInfo.fromMsgInfo(this, msgInfo);
                    if (ttsInfo != null) {
                        ttsList.add(ttsInfo);
                    }
                }
                if (ttsList.size() > 0) {
                    de.greenrobot.event.EventBus.getDefault().post(new VisibleEvent(false));
                    TTSManager.getInstance().speakQueue(ttsList, ttsCallback);
                } else {
                    // When no message converts, the task unregisters from AIServerConnector and
                    // completes at once.
                    asrHelper.removeTask(this);
                    notifyComplete();
                }
                // The replay count is reported whenever the replay queue was nonempty, even if
                // nothing converted to speech.
                CountlyTracker.reportEvent(EventNameMapper.buildEvent("WeChat", "wc.respeak.count"));
            } else {
                AILog.e("SdsWeChatRespeakMsgTask", "SdsWeChatRespeakMsgTask, execute(), getRespeakMsgQueue == null");
                notifyComplete();
            }
        } else if (TextUtils.equals(getState(), "off")) {
            asrHelper.removeTask(this);
            // Stops only WeChat-type speech, as cancel does, and then reports completion.
            TTSManager.getInstance().stop(TTSInfo.TTSType.WeChatType);
            notifyComplete();
        } else {
            AILog.w("SdsWeChatRespeakMsgTask", "invalid state:" + getState());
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
