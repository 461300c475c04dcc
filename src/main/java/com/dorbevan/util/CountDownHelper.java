/*
 * Wraps a pausable count-down timer that ticks once per second and turns its callbacks into
 * whole-second updates for a single CountDownListener. startCountDown and startCountDownWithKey
 * cancel any current timer, build a new inner TickTimer and start it with the given key. TickTimer
 * writes the shared secondsLeft field, which isRunning reads. Cancel, pause and resume are
 * forwarded to the current timer when one exists.
 */
package com.dorbevan.util;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.aibase.common.PauseableCountDownTimer;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class CountDownHelper {
    private final static String TAG = CountDownHelper.class.getSimpleName();

    /**
     * onSecondsChanged receives the clamped number of seconds remaining, and onFinished receives
     * the id that the timer passes to its onFinish callback.
     */
    public interface CountDownListener {
        public void onSecondsChanged(int second);
        public void onFinished(String downId);
    }

    private class TickTimer extends PauseableCountDownTimer {
        private int maxSeconds;

        public TickTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            // Highest second value ever reported. For 5000 ms at 1000 ms intervals it is 5000/1000
            // - 1 = 4, so a five-second count starts its display at 4 rather than 5.
            maxSeconds = (int) (millisInFuture / countDownInterval) - 1;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            DecimalFormat df=new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));
            // millisUntilFinished/1000 is integer division, so the fraction is dropped before
            // formatting; 3999 ms reports 3.
            float m = Float.parseFloat(df.format(millisUntilFinished/1000));
            // Math.round returns the same whole number here. The clamp below caps an early tick
            // that still carries the full duration: 5000 ms gives 5, which is capped to 4.
            secondsLeft = Math.round(m);
            if (secondsLeft > maxSeconds) {
                secondsLeft = maxSeconds;
            }
            if (null != listener) {
                listener.onSecondsChanged(secondsLeft);
            }  
        }

        @Override
        public void onFinish(String downId) {
            AILog.d(TAG, "CountDown Timer finish!");
            secondsLeft = 0;
            if (null != listener) {
                listener.onFinished(downId);
            }            
        }

        @Override
        public void onStart(){
            AILog.d(TAG, "CountDown start!");
            // secondsLeft is reset, but the listener is still told maxSeconds, so it shows the
            // full starting value at once.
            secondsLeft = 0;
            if (null != listener) {
                listener.onSecondsChanged(maxSeconds);
            }             
        }

        @Override
        public void onPaused() {
            AILog.d(TAG, "CountDown onPaused!");
        }

        @Override
        public void onResumed() {
            AILog.d(TAG, "CountDown onResumed!");
        }

        @Override
        public void onCanceled() {
            AILog.d(TAG, "CountDown canceled!");            
            // With notifyOnCancel set, which is the default, a cancel resets the listener's
            // display to maxSeconds. With it cleared, only the log line runs and secondsLeft keeps
            // its last value.
            if (CountDownHelper.this.notifyOnCancel) {
                secondsLeft = 0;
                if (null != listener) {
                    listener.onSecondsChanged(maxSeconds);
                }      
            }
        }
    }

    private CountDownListener listener;
    private TickTimer timer = null;
    private final int tickIntervalMs = 1000;
    private int secondsLeft = 0;
    private int initialSeconds = 0;
    private boolean notifyOnCancel = true; 

    public CountDownHelper() {       
    }

    public void setListener(CountDownListener listener) {
        this.listener = listener;
    }

    public void startCountDown(int ms) {
        this.startCountDownWithKey(null, ms);
    }

    public void startCountDownWithKey(String key, int ms) {
        // The previous timer is canceled before being replaced, because both timers would write
        // the same secondsLeft and call the same listener.
        if (null != timer) {
            timer.cancelTimer();
            timer = null;
        }
        initialSeconds = ms / 1000 - 1;
        timer = new TickTimer(ms, tickIntervalMs);
        timer.startTimer(key);
    }

    public void setNotifyOnCancel(boolean notify) {
        this.notifyOnCancel = notify;
    }

    public void cancelCountDown() {
        if (null != timer) {
            timer.cancelTimer();
        }
    }

    public void pauseCountDown() {
        if (null != timer) {
            timer.pauseTimer();
        }
    }

    public void resumeCountDown() {
        if (null != timer) {
            timer.resumeTimer();
        }
    }

    /**
     * True while secondsLeft is non-zero. Ticks set it; start, finish and a notifying cancel clear
     * it.
     */
    public boolean isRunning() {
        if (secondsLeft != 0) {
            return true;
        } 
        return false;
    }
}
