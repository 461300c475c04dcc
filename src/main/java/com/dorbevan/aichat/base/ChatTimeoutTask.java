/*
 * Timer task scheduled by BaseChat.startTimeout. When the delay elapses, it hands the saved input
 * and callback back to the chat's onTimeout on the Timer thread, then logs.
 */
package com.dorbevan.aichat.base;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.aibase.common.logger.LogLevel;
import com.dorbevan.aichat.ChatCallback;

import java.util.TimerTask;

public class ChatTimeoutTask extends TimerTask {
    private BaseChat chat;
    private String input;
    private ChatCallback callback;

    public ChatTimeoutTask(BaseChat chat, String input, ChatCallback callback) {
        this.chat = chat;
        this.input = input;
        this.callback = callback;
    }

    @Override
    public void run() {
    	chat.onTimeout(input, callback);
        AILog.e("BaseChat", "ChatQueryTask Timeout.", LogLevel.RELEASE);
    }
}
