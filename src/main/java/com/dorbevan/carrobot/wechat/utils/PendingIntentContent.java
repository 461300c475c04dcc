/*
 * Holds two strings in static fields, so they are shared across the whole process. WxFsm's send
 * task stores the outgoing message through setContent just before it fires a PendingIntent.
 * setContent also logs the value at release level.
 */
package com.dorbevan.carrobot.wechat.utils;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.aibase.common.logger.LogLevel;

public class PendingIntentContent {

    /**
     * Each setter overwrites the previous value; there is one slot per field, not a queue.
     */
    private static String text;
    private static String content;

    public static void setText(String textStr) {
        text = textStr;
    }

    public static String getText() {
        return text;
    }

    public static void setContent(String contentStr) {
        content = contentStr;
        AILog.d("AutoReplyService", "PendingIntentContent setContent:"+content, LogLevel.RELEASE);
    }

    public static String getContent() {
        return content;
    }
}
