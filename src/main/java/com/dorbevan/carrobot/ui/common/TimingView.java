/*
 * Elapsed-time TextView: start records a start time and runs a CountDownTimer with length
 * Long.MAX_VALUE, using it as an endless one-second ticker. Each tick computes the time since
 * start, passes it to the optional TickListener and shows it formatted by DateUtil. Detaching
 * cancels the ticker and reattaching restarts it, while startTime stays put, so the shown time
 * keeps counting from the original start.
 */
package com.dorbevan.carrobot.ui.common;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.widget.TextView;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.aibase.common.DateUtil;

public class TimingView extends TextView {
    protected static final String TAG = TimingView.class.getName();

    private TickListener callback;

    private CountDownTimer timer;
    private long startTime;

    public TimingView(Context context) {
        super(context);
    }

    public TimingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TimingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setCallBack(TickListener callBack) {
        this.callback = callBack;
    }

    /**
     * Any running timer is cancelled first, so repeated calls restart from zero rather than
     * running two tickers.
     */
    public void start() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        timer = new CountDownTimer(Long.MAX_VALUE, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                long duration = System.currentTimeMillis() - startTime;
                if (callback != null) {
                    callback.onTick(duration);
                }
                String durationStr = DateUtil.getTimeFromMS(duration);
                setText(durationStr);
                AILog.d(TAG, "duratinStr: " + durationStr);
            }

            @Override
            public void onFinish() {

            }
        };
        startTime = System.currentTimeMillis();
        // Shows zero straight away instead of leaving the earlier text until the first tick.
        setText(DateUtil.getTimeFromMS(0));
        timer.start();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Skipped until start has been called once.
        if (timer != null) {
            timer.cancel();
            timer.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (timer != null) {
            timer.cancel();
        }
        super.onDetachedFromWindow();
    }

    public interface TickListener {
        void onTick(long duration);
    }
}
