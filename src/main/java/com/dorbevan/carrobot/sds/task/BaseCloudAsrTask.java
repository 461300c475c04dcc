package com.dorbevan.carrobot.sds.task;

import com.quavador.AIResult;
import com.dorbevan.aibase.common.AILog;
import com.dorbevan.aibase.common.AITimer;
import com.dorbevan.carrobot.sds.SdsMessage;

import java.util.TimerTask;

import org.json.JSONObject;

/**
 * 带15秒超时计时器的云端ASR任务基类, 超时后回调onTimeout
 */
public abstract class BaseCloudAsrTask extends BaseSdsAsrTask {

    /**
     * Cleared by execute and set by cancel. It is protected so subclasses can read it.
     */
    protected boolean interrupted = false;
    private boolean timerStarted;
    private AITimer timer;

    public BaseCloudAsrTask(String name, String state, JSONObject data) {
        super(name, state, data);
        timer = AITimer.getInstance();
    }

    @Override
    public SdsMessage parseResult(AIResult result) {
        return null;
    }

    @Override
    public void execute() {
        interrupted = false;
    }

    @Override
    public void cancel() {
        interrupted = true;
    }

    protected abstract void onTimeout();

    /**
     * At most one timer per task. Repeated calls do nothing until cancelTimer. The timeout is 15
     * * 1000 = 15000 ms.
     */
    protected void startTimer() {
        if (!timerStarted) {
            AILog.d("BaseSdsCloudAsrTask", "startTimer()");
            // Keyed by class name, so two live tasks of the same class share one timer key.
            timer.startTimer(new CloudAsrTimeoutTask(), this.getClass().getName(), 15 * 1000);
            timerStarted = true;
        }
    }

    public void cancelTimer() {
        if (timerStarted) {
            AILog.d("BaseSdsCloudAsrTask", "cancelTimer()");
            timer.cancelTimer(this.getClass().getName());
            timerStarted = false;
        }
    }

    private class CloudAsrTimeoutTask extends TimerTask {

        @Override
        public void run() {
            AILog.d("BaseSdsCloudAsrTask", "SdsCloudAsrTimerTask time out");
            // timerStarted stays true after the timeout fires, so startTimer does nothing again
            // until cancelTimer is called.
            onTimeout();
        }
    }
}
