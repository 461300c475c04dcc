/*
 * Base for chat backends that adds one 5-second timeout per request. Subclasses call startTimeout
 * when a query goes out and cancelTimeout when an answer arrives or the query is dropped. If
 * neither happens in time, ChatTimeoutTask calls onTimeout on the Timer's thread.
 */
package com.dorbevan.aichat.base;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.aichat.ChatCallback;

import java.util.Timer;

public abstract class BaseChat {
    private Timer timer;
    private ChatTimeoutTask timeoutTask;

    protected void startTimeout(String input, ChatCallback callback) {
        // Cancelling the old Timer discards its pending task, so a new query replaces a running
        // timeout rather than adding a second one.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        timer = new Timer();
        timeoutTask = new ChatTimeoutTask(this, input, callback);
        // 5s后如果仍没有结果，触发超时回调
        timer.schedule(timeoutTask, 5000);
        AILog.e("BaseChat", "start timeout Timer");
    }

    protected void cancelTimeout() {
        if (timeoutTask != null) {
            AILog.d("BaseChat", "cancel timeout Timer");
            timeoutTask.cancel();
            timeoutTask = null;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public abstract void start(String input, ChatCallback callback);
    public abstract void stop();
    public abstract void onTimeout(String input, ChatCallback callback);
}
