/*
 * Handles the common wake-up engine: "on" registers the task and starts common wake-up, "off" and
 * cancel stop it, and execute completes at once. handleWakeup turns a wake-up into a message. With
 * no recognizer result, the wake-up text is sent as rec in a MSG_WAKEUP_RESULT. With a result
 * carrying semantics, the parsed object goes out as MSG_SEMANTIC_RESULT; otherwise a wake-up
 * message with rec and optional pinyin is built.
 */
package com.dorbevan.carrobot.sds.task;

import android.text.TextUtils;

import com.quavador.AIResult;
import com.quavador.common.JSONResultParser;
import com.dorbevan.carrobot.asr.AIServerConnector;
import com.dorbevan.carrobot.sds.SdsMessage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通用唤醒引擎
 */
public class WakeupTask extends BaseSdsWakeupTask {

    public WakeupTask(String name, String state, JSONObject data) {
        super(name, state, data);
    }

    @Override
    public void execute() {
        AIServerConnector voiceMgr = AIServerConnector.getInstance();

        if (TextUtils.equals("on", getState())) {
            voiceMgr.addTask(this);
            voiceMgr.startCommonWakeup();
        } else if (TextUtils.equals("off", getState())) {
            voiceMgr.stopCommonWakeup();
        }
        super.notifyComplete();
    }

    @Override
    public void cancel() {
        AIServerConnector.getInstance().stopCommonWakeup();
    }

    @Override
    public SdsMessage handleWakeup(AIServerConnector.WakeupResult result) {
        SdsMessage msg = new SdsMessage();
        String input = result.getText();
        AIResult aiResult = result.getResult();
        JSONObject data = new JSONObject();
        if (aiResult == null) {
            msg.setMsgId(SdsMsgId.MSG_WAKEUP_RESULT);
            try {
                data.put("rec", input);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            msg.setData(data);
        } else {
            JSONResultParser parser = new JSONResultParser(aiResult.getResultObject().toString());
            JSONObject parsed = parser.getResult();
            // optJSONObject returns null for a missing or non-object value, so only a real
            // semantics object selects the semantic message.
            if (parsed.optJSONObject("semantics") != null) {
                msg.setMsgId(SdsMsgId.MSG_SEMANTIC_RESULT);
                msg.setData(parsed);
            } else {
                msg.setMsgId(SdsMsgId.MSG_WAKEUP_RESULT);
                String pinyin = null;
                // rec is preferred over input; if both are empty, the wake-up text is kept and no
                // pinyin is taken. Example: rec "" and input "你好" gives rec "你好".
                if (!TextUtils.isEmpty(parser.getRec()) || !TextUtils.isEmpty(parser.getInput())) {
                    input = TextUtils.isEmpty(parser.getRec()) ? parser.getInput() : parser.getRec();
                    pinyin = parser.getPinyin();
                }
                try {
                    data.put("rec", input);
                    // pinyin is written only when non-empty, so data may hold rec alone.
                    if (!TextUtils.isEmpty(pinyin)) {
                        data.put("pinyin", pinyin);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    msg.setData(data);
                }
            }
        }
        return msg;
    }


}
