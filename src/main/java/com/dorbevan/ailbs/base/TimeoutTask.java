/*
 * Fires once after the delay set by AbstractQuery and either restarts the query or reports a
 * timeout. In both cases it posts to the query's main-thread handler, so the query's methods run
 * on that thread rather than the Timer thread.
 */
package com.dorbevan.ailbs.base;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.ailbs.base.callback.ResultCallback;

import java.util.List;
import java.util.TimerTask;

/**
 * 查询超时时重试, 若已达到最大重试次数, 则返回超时错误
 */
public class TimeoutTask extends TimerTask {

    /**
     * 查询对象
     */
    private AbstractQuery query;
    /**
     * 查询参数
     */
    private QueryOption option;
    /**
     * 查询回调监听器
     */
    private ResultCallback listener;
    /**
     * 查询结果集(用于联合查询)
     */
    private List<QueryResult> results;
    /**
     * 重试次数
     */
    private int tryCount = 0;

    private int maxTries = 0;

    private boolean canceled = false;

    public TimeoutTask(AbstractQuery query, QueryOption option, ResultCallback listener, List<QueryResult> results, int maxTries) {
        this.query = query;
        this.option = option;
        this.listener = listener;
        this.results = results;
        // tryCount starts at 1, counting the attempt already in flight. With maxTries 1, the first
        // run takes the timeout branch, since 1 < 1 is false.
        this.tryCount = 1;
        this.maxTries = maxTries;
        this.canceled = false;

        AILog.d("AIQuery", "CalculateRouteTimeoutTask new one");
    }

    public TimeoutTask(AbstractQuery query, QueryOption option, ResultCallback listener, List<QueryResult> results) {
        this(query, option, listener, results, 1);
    }

    @Override
    public boolean cancel() {
        canceled = true;
        // Sets canceled so that a later run only logs, and TimerTask.cancel also stops the Timer
        // from running it.
        maxTries = 0;
        AILog.d("AIQuery", "CalculateRouteTimeoutTask canceled");
        return super.cancel();
    }

    @Override
    public void run() {
        if (!canceled) {
            // Retry path: with maxTries 3, tryCount goes from 1 to 2, and the query is restarted
            // with the same option, listener and results.
            if (tryCount < maxTries) {
                tryCount++;
                if(query == null) return;
                AILog.d("AIQuery", "more try");
                query.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // cancel first stops the query's own timer and marks it finished before
                        // startQuery begins a new attempt.
                        query.cancel();
                        query.startQuery(option, listener, results);
                    }
                });
            } else {
                if(query == null) return;
                AILog.d("AIQuery", "time out");
                query.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        query.onTimeout(option, listener, results);
                    }
                });
            }
        } else {
            AILog.d("AIQuery", "canceled");
        }
    }
}
