/*
 * Base for cancelable queries that share one timeout timer and a finished flag with the subclass.
 * A subclass arms the timer with startTimer before issuing a request and calls cancelTimer when a
 * response arrives. If the 20000 ms delay passes first, TimeoutTask posts a retry or onTimeout to
 * the main-thread handler from getHandler.
 */
package com.dorbevan.ailbs.base;

import android.os.Handler;
import android.os.Looper;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.ailbs.base.callback.ResultCallback;

import java.util.List;
import java.util.Timer;

public abstract class AbstractQuery implements Cancelable {

    //超时轮询工具
    private Timer timer = null;
    /**
     * Holds the one active timer and task; startTimer replaces them without cancelling the
     * previous pair, while restartTimer cancels first.
     */
    private TimeoutTask timeoutTask = null;

    /**
     * 标记当前查询是否已结束
     */
    protected volatile boolean finished = false;

    /**
     * 查询
     * @param query 查询条件
     * @param listener 回调
     * @param pcResults 上游结果
     */
    public abstract Cancelable startQuery(final QueryOption query, final ResultCallback listener, final List<QueryResult> pcResults);

    /**
     * 取消查询
     */
    @Override
    public abstract void cancel();

    /**
     * 查询超时回调
     */
    public abstract void onTimeout(final QueryOption query, final ResultCallback listener, final List<QueryResult> pcResults);

    protected void startTimer(final QueryOption query, final ResultCallback listener, final List<QueryResult> pcResults, final int maxTries) {
        timer = new Timer();
        timeoutTask = new TimeoutTask(this, query, listener, pcResults, maxTries);
        // A one-shot delay of 20000 ms: the task runs once unless it is cancelled first.
        timer.schedule(timeoutTask, 20000);

        AILog.e("AIQuery", "start timeout Timer");
    }

    protected void restartTimer(final QueryOption query, final ResultCallback listener, final List<QueryResult> pcResults) {
        cancelTimer();

        timer = new Timer();
        // Uses the four-argument constructor, so maxTries is 1 and expiry goes straight to
        // onTimeout.
        timeoutTask = new TimeoutTask(this, query, listener, pcResults);
        timer.schedule(timeoutTask, 20000);

        AILog.e("AIQuery", "start timeout Timer");
    }

    protected void cancelTimer() {
        // Does nothing when no timer is armed, so repeated calls have no further effect.
        if (timeoutTask != null) {
            AILog.d("AIQuery", "cancel timeout Timer");
            timeoutTask.cancel();
            timeoutTask = null;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * 主线程Handler, 首次使用时创建
     */
    protected Handler handler;
    public Handler getHandler(){
        if (handler == null) {
            // Both branches bind to the main looper: off the main thread it is named explicitly,
            // and on it the no-argument constructor takes the current looper, which is the main
            // one.
            if (Looper.myLooper() == null || Looper.myLooper() != Looper.getMainLooper()){
                this.handler = new Handler(Looper.getMainLooper());
            } else {
                this.handler = new Handler();
            }
        }
        return handler;
    }
}
