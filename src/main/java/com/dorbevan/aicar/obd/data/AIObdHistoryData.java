package com.dorbevan.aicar.obd.data;

/**
 * An OBD history record as the HUD sent it.
 */
public class AIObdHistoryData {
    public String message;
}
