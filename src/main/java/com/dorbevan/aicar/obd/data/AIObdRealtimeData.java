package com.dorbevan.aicar.obd.data;

/**
 * One real-time OBD sentence from the HUD:
 * <pre>$OBD-RT,battery V,engine rpm,speed km/h,throttle %,engine load %,coolant °C,
 * instant fuel,average fuel L/100km,trip km,total km,trip fuel L,total fuel L,error count*CS</pre>
 * Fields are comma-separated; a trailing "*checksum" and line end are ignored. A field that is
 * missing or not a number leaves its value at 0.
 */
public class AIObdRealtimeData {

    public String message;
    public float obdBattery;
    public int obdRotateSpeed;
    public float obdSpeed;
    public float obdThrottleOpenRatio;
    public float obdEngineLoadRatio;
    public float obdCoolantTemprature;
    public float obdRealtimeFuelConsume;
    public float obdAverageFuelConsume;
    public float obdDrivingRange;
    public float obdTotalDrivingRange;
    public float obdFuelConsume;
    public float obdTotalFuelConsume;
    public int obdErrorCount;

    public void fromMessage(String msg) {
        message = msg;
        if (msg == null) {
            return;
        }
        String body = msg.trim();
        int star = body.indexOf('*');
        if (star >= 0) {
            body = body.substring(0, star);
        }
        String[] f = body.split(",", -1);
        // f[0] is the "$OBD-RT" tag
        obdBattery = number(f, 1);
        obdRotateSpeed = Math.round(number(f, 2));
        obdSpeed = number(f, 3);
        obdThrottleOpenRatio = number(f, 4);
        obdEngineLoadRatio = number(f, 5);
        obdCoolantTemprature = number(f, 6);
        obdRealtimeFuelConsume = number(f, 7);
        obdAverageFuelConsume = number(f, 8);
        obdDrivingRange = number(f, 9);
        obdTotalDrivingRange = number(f, 10);
        obdFuelConsume = number(f, 11);
        obdTotalFuelConsume = number(f, 12);
        obdErrorCount = Math.round(number(f, 13));
    }

    private static float number(String[] fields, int i) {
        if (i >= fields.length) {
            return 0;
        }
        try {
            return Float.parseFloat(fields[i].trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
