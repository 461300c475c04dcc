/*
 * Runs one chit-chat query for the dialogue flow. execute reads the utterance from the task data's
 * "output" field. When chat is enabled in preferences and the network is up, it starts a
 * ChatManager query whose answer comes back later through the inner listener; otherwise the same
 * listener is fed an ERROR ChatInfo at once. Either way onEvent turns the ChatInfo into a
 * MSG_CHAT_RESULT message holding input, output and a 1/0 state, and passes it on as feedback.
 * cancel drops the listener reference and stops the running query, so an answer that arrives
 * afterwards is discarded.
 */
package com.dorbevan.carrobot.sds.task;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.aibase.common.logger.LogLevel;
import com.dorbevan.aichat.ChatCallback;
import com.dorbevan.aichat.ChatManager;
import com.dorbevan.aichat.base.ChatQueryOption;
import com.dorbevan.aichat.base.ChatSource;
import com.dorbevan.aichat.bean.ChatInfo;
import com.dorbevan.carrobot.LauncherApplication;
import com.dorbevan.carrobot.sds.SdsMessage;
import com.dorbevan.util.NetUtil;
import com.dorbevan.util.PrefHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 闲聊任务
 */
public class ChatTask extends SdsTask {
    /**
     * Set on every execute; cancel() nulls it so a result arriving later is dropped by
     * ChatResultListener.
     */
    private ChatCallback chatListener;
    /**
     * Created only when chat is enabled, so it stays null if execute took the disabled branch, and
     * cancel then has no query to stop.
     */
    private ChatQueryOption chatRequest;

    public ChatTask(String name, String state, JSONObject data) {
        super(name, state, data);
        super.setType(25);
        AILog.d("SdsChatTask", "create Task [" + name + "] with data: [" + data.toString() + "] ,state:" + state);
    }

    @Override
    public void execute() {
        String input = null;
        JSONObject data = getData();
        chatListener = new ChatResultListener();
        if (null != data) {
            // optString yields an empty string when the key is missing; input stays null only when
            // there is no data at all.
            input = data.optString("output");
        }
        if (PrefHelper.isChatOpen(LauncherApplication.getContext())) {
            chatRequest = new ChatQueryOption(input, ChatSource.Turing);
            if (NetUtil.isNetworkAvailable()) {
                ChatManager.getInstance().start(chatRequest, chatListener);
                AILog.d("SdsChatTask", "chat enable, ChatStart input: " + input, LogLevel.RELEASE);
            } else {
                AILog.d("SdsChatTask", "chat enable, network disable, return. input: " + input, LogLevel.RELEASE);
                chatListener.onResult(new ChatInfo(input, "", ChatInfo.STATUS.ERROR));
            }
        } else {
            AILog.d("SdsChatTask", "chat disable, return. input " + input, LogLevel.RELEASE);
            chatListener.onResult(new ChatInfo(input, "", ChatInfo.STATUS.ERROR));
        }

        // Completion is reported right after the query starts, before any answer arrives; the
        // answer reaches the caller separately through notifyFeedback.
        super.notifyComplete();
    }

    @Override
    public void cancel() {
        if (null != chatListener) {
            chatListener = null;
        }
        if (null != chatRequest) {
            ChatManager.getInstance().stop(chatRequest);
        }
    }

    @Override
    public void onEvent(Object event) {
        ChatInfo info = (ChatInfo) event;
        SdsMessage sdsMsg = new SdsMessage();
        sdsMsg.setMsgId(SdsMsgId.MSG_CHAT_RESULT);
        JSONObject json = new JSONObject();
        try {
            json.put("input", info.getInput());
            json.put("output", info.getOutput());
            json.put("state", info.getStatus() == ChatInfo.STATUS.OK ? 1 : 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sdsMsg.setData(json);
        super.notifyFeedback(sdsMsg);
    }

    private class ChatResultListener implements ChatCallback {

        @Override
        public void onResult(ChatInfo info) {
            if (null != chatListener) {
                onEvent(info);
                AILog.d("SdsChatTask", "onChatResult info: " + info, LogLevel.RELEASE);
            }
        }
    }
}
