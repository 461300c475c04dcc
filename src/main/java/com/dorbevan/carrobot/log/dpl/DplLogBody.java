package com.dorbevan.carrobot.log.dpl;

import android.content.Context;

import com.dorbevan.carrobot.log.LogBody;

import java.io.DataOutputStream;
import java.io.File;

/**
 * Fixed-size record of type "dpl" with the default 500-byte file limit.
 */
public class DplLogBody extends LogBody {
    public int longitudeE6;
    public short speed;
    public short bearing;
    public long time;
    public int latitudeE6;
    public short altitude;
    public short accuracy;

    public DplLogBody(Context context) {
        super(context, "dpl");
    }

    /**
     * Opened with MODE_APPEND, so records follow the header. Each record is big-endian and
     * exactly 32 bytes: 8 for the session, 4+4 for the ints, 2×4 for the shorts, 8 for the long.
     */
    public void encode(File file) {
        try {
            DataOutputStream output = new DataOutputStream(this.context.openFileOutput(file.getName(), Context.MODE_APPEND));
            try {
                output.writeLong(getSessionID());
                output.writeInt(this.longitudeE6);
                output.writeInt(this.latitudeE6);
                output.writeShort(this.speed);
                output.writeShort(this.altitude);
                output.writeShort(this.accuracy);
                output.writeShort(this.bearing);
                output.writeLong(this.time);
            } finally {
                output.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
