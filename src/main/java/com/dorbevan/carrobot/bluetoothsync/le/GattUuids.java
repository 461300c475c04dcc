/*
 * Holds the UUID strings the le package uses to find the remote's services and characteristics and
 * its notification descriptor, plus a table of readable names for some UUIDs.
 */
package com.dorbevan.carrobot.bluetoothsync.le;

import java.util.HashMap;

public class GattUuids {

    /**
     * Filled once by the static block when the class loads.
     */
    private static HashMap<String, String> uuidNames = new HashMap<String, String>();

    public static String heartRateMeasurementUuid = "00002a37-0000-1000-8000-00805f9b34fb";

    /**
     * The standard Client Characteristic Configuration descriptor; enableNotification writes the
     * same value as a literal.
     */
    public static String clientConfigUuid = "00002902-0000-1000-8000-00805f9b34fb";

    public static String robotServiceUuid = "dba3ffc0-b4ee-3a90-714e-7d0233123998";

    /**
     * The characteristic the remote sends key events on; it differs from robotServiceUuid only in
     * its first group.
     */
    public static String keyEventCharUuid = "dba3ffc2-b4ee-3a90-714e-7d0233123998";

    /**
     * The standard Battery Service and Battery Level UUIDs; the level is read as one unsigned
     * byte.
     */
    public static String batteryServiceUuid = "0000180f-0000-1000-8000-00805f9b34fb";

    public static String batteryLevelUuid = "00002a19-0000-1000-8000-00805f9b34fb";

    static {
        uuidNames.put("0000180d-0000-1000-8000-00805f9b34fb", "Heart Rate Service");
        uuidNames.put("0000180a-0000-1000-8000-00805f9b34fb", "Device Information Service");
        uuidNames.put("00001016-d102-11e1-9b23-00025b00a5a5", "Addition Service 1");
        uuidNames.put("00001c00-d102-11e1-9b23-000efb0000b2", "Addition Service 2");
        uuidNames.put(robotServiceUuid, "ROBOT-RC");

        uuidNames.put(heartRateMeasurementUuid, "Heart Rate Measurement");
        uuidNames.put("00002a29-0000-1000-8000-00805f9b34fb", "Manufacturer Name String");
        uuidNames.put(keyEventCharUuid, "ROBOT_RC_KEYEVENT");
    }
}
