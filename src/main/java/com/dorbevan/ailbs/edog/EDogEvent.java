/*
 * Plain data holder for one EDog alert: broadcast type, distance, speed limit and coordinates.
 */
package com.dorbevan.ailbs.edog;

/**
 * describe: EDog事件
 */
public class EDogEvent {
    public int type;
    public int distance;
    public int speedLimit;

    //经度
    public double coorX;
    //纬度
    public double coorY;

    public boolean hasDistance() {
        return distance > 0;
    }
}
