/*
 * Receives the ChatInfo outcome, OK or ERROR, of one chat query.
 */
package com.dorbevan.aichat;

import com.dorbevan.aichat.bean.ChatInfo;

public interface ChatCallback {
    void onResult(ChatInfo chatInfo);
}
