/*
 * Adds up distance, time and over-speed counts for a whole trip across reroutes. Each route
 * segment keeps its own total and remaining distance, start and end timestamps and pending
 * over-speed count. recalculateForYaw folds these into the running totals and starts a new
 * segment, and the getters add the current segment on top of the totals. updateDistance can fold
 * distance early when the remaining distance grows, and the distanceCalculated flag tells
 * recalculateForYaw not to fold it again. Apart from that flag, no field is synchronized.
 */
package com.dorbevan.ailbs.navi.bean;

import android.text.TextUtils;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.aibase.common.logger.LogLevel;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 导航中统计相关数据封装
 */
public class NaviStatistics {

    private long totalDistance;//导航总距离
    private long leftDistance;//导航剩余距离

    private long startTimestamp;//导航开始时间戳(毫秒)
    private long endTimestamp;//导航结束时间戳(毫秒)

    private int pendingOverSpeedCount;//导航中超速次数(会随着路线重新计算而重置)

    private long usedDistance;//导航总路程
    private long usedTime;//导航总耗时(秒)
    private int overSpeedCount;//导航总超速次数(会随着路线重新计算而累加)

    /**
     * Set when updateDistance has already folded this segment's distance into usedDistance;
     * cleared by recalculateForYaw and reset.
     */
    private AtomicBoolean distanceCalculated = new AtomicBoolean(false);

    /**
     * 更新导航设置的总里程以及剩余里程
     */
    public void updateDistance(long totalDistance, long leftDistance) {
        // A growing remaining distance means the route changed. For example, with a total of 10000
        // and a remaining distance that goes from 3000 to 5000, the old total still applies here,
        // so 7000 is folded in. The leftDistance>0 guard skips the first update of a segment, when
        // the remaining distance is still 0.
        if (this.leftDistance>0 && this.leftDistance < leftDistance) {
            AILog.d("NaviStatisticsInfo","left Distance Small to Big: (" + this.leftDistance + "->" + leftDistance + ")", LogLevel.RELEASE);
            usedDistance = getUsedDistance();
            distanceCalculated.set(true);
        }
        this.leftDistance = leftDistance;

        // The total is replaced, and logged, only when the value differs.
        if (this.totalDistance != totalDistance) {
            AILog.d("NaviStatisticsInfo","setTotalDis:" + totalDistance, LogLevel.RELEASE);
            this.totalDistance = totalDistance;
        }
    }

    /**
     * 统计被超速次数
     */
    public void countOverSpeed() {
        // Counts only the current segment; recalculateForYaw moves it into overSpeedCount.
        pendingOverSpeedCount++;
    }

    /**
     * 设置导航开始时间戳
     */
    public void setStartTimestamp(long startTimestamp) {
        this.startTimestamp = startTimestamp;
    }

    /**
     * 导航结束时间戳。
     */
    public void setEndTimestamp(long endTimestamp) {
        this.endTimestamp = endTimestamp;
    }

    /**
     * 获取导航总耗时(秒)
     */
    public long getUsedTime() {
        long usedTime = this.usedTime;
        // Covers an end that is still 0 during a segment: only the folded total is returned, so
        // set the end timestamp before reading.
        if (endTimestamp <= startTimestamp) {
            AILog.e("NaviStatisticsInfo","ERROR NAVI data Statistic !!! endTimestemp(" + endTimestamp + ") <= startTimestemp(" + startTimestamp + ")", LogLevel.RELEASE);
        } else {
            // Whole seconds: with a start of 1000 and an end of 61500, 60 is added and the
            // leftover 500 ms are dropped.
            usedTime += (endTimestamp - startTimestamp)/1000;
        }
        return usedTime;
    }

    /**
     * 获取导航总路程
     */
    public long getUsedDistance() {
        long usedDistance = this.usedDistance;
        // For example, with a total of 10000 and a remaining distance of 2500, this adds 7500.
        // When the total is not above the remaining distance, as in a fresh segment with both at
        // 0, only the folded distance is returned.
        if (totalDistance <= leftDistance) {
            AILog.e("NaviStatisticsInfo","ERROR NAVI data Statistic !!! totalDistance(" + totalDistance + ") <= leftDistance(" + leftDistance + ")", LogLevel.RELEASE);
        } else {
            usedDistance += (totalDistance-leftDistance);
        }
        return usedDistance;
    }

    /**
     * 获取导航总超速次数
     */
    public int getOverSpeedCount() {
        return this.overSpeedCount+pendingOverSpeedCount;
    }

    /**
     * 偏航重新算路时累加已统计的数据，并重新开始本段统计
     */
    public void recalculateForYaw(){
        AILog.d("NaviStatisticsInfo","before reCalculateRouteForYaw: hasUseDistance:" + usedDistance +
                " ,totalDistance:" + totalDistance +
                " ,leftDistance:" + leftDistance +
                " ,hasUseTime:" + usedTime +
                " ,startTimestemp:" + startTimestamp +
                " ,endTimestemp:" + endTimestamp +
                " ,hasOverSpeedCount:" + overSpeedCount, LogLevel.RELEASE);
        // Ends the segment now, so getUsedTime below counts it up to the reroute.
        endTimestamp = System.currentTimeMillis();

        // Skips a second fold of the distance that updateDistance already added, and clears the
        // flag so the next segment counts normally.
        if (!distanceCalculated.get()) {
            usedDistance = getUsedDistance();
        }else{
            distanceCalculated.set(false);
            AILog.d("NaviStatisticsInfo","reCalculateRouteForYaw: has calculatedDistance, no need recalculate distance.", LogLevel.RELEASE);
        }

        // These folds must run before the segment fields are zeroed below, or this segment's time
        // and over-speed count would be lost.
        usedTime = getUsedTime();
        overSpeedCount = getOverSpeedCount();
        AILog.d("NaviStatisticsInfo","reCalculateRouteForYaw: hasUseDistance:" + usedDistance +
                " ,hasUseTime:" + usedTime +
                " ,hasOverSpeedCount:" + overSpeedCount, LogLevel.RELEASE);
        // The new segment's distances stay 0 until the next updateDistance call.
        startTimestamp = System.currentTimeMillis();
        endTimestamp = 0;
        totalDistance = 0;
        leftDistance = 0;
        pendingOverSpeedCount = 0;
    }

    public void reset(){
        startTimestamp = 0;
        endTimestamp = 0;
        totalDistance = 0;
        leftDistance = 0;

        pendingOverSpeedCount = 0;

        usedDistance = 0;
        usedTime = 0;
        overSpeedCount = 0;

        distanceCalculated.set(false);
    }

    @Override
    public String toString() {
        // Builds the text from the getters, which may log errors but change no state.
        return "{ useTime: " + getUsedTime() + " ,useDistance: " + getUsedDistance() + " ,overSpeedCount: " + getOverSpeedCount() + " }";
    }

    public void checkOverSpeedText(String text){
        // A null or empty text is ignored, and each text containing the speeding phrase adds
        // exactly one over-speed count.
        if(!TextUtils.isEmpty(text)&&text.matches(".*您已超速.*")){
            countOverSpeed();
        }
    }
}
