package com.dorbevan.aicar.obd.data;

/**
 * An OBD driving-statistics record as the HUD sent it.
 */
public class AIObdDrivingStatisticsData {
    public String message;
}
