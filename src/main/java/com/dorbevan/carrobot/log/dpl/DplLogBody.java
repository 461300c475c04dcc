package com.dorbevan.carrobot.log.dpl;

import android.content.Context;

import com.dorbevan.carrobot.log.LogBody;

import java.io.DataOutputStream;
import java.io.File;

/**
 * Fixed-size record of type "dpl" with the default 500-byte file limit.
 */
public class DplLogBody extends LogBody {
    public int firstInt;
    public short firstShort;
    public short fourthShort;
    public long longValue;
    public int secondInt;
    public short secondShort;
    public short thirdShort;

    public DplLogBody(Context context) {
        super(context, "dpl");
    }

    /**
     * Mode 32768 is MODE_APPEND, so records follow the header. Each record is big-endian and
     * exactly 32 bytes: 8 for the session, 4+4 for the ints, 2×4 for the shorts, 8 for the long.
     */
    public void encode(File file) {
        try {
            DataOutputStream output = new DataOutputStream(this.context.openFileOutput(file.getName(), 32768));
            try {
                output.writeLong(getSessionID());
                output.writeInt(this.firstInt);
                output.writeInt(this.secondInt);
                output.writeShort(this.firstShort);
                output.writeShort(this.secondShort);
                output.writeShort(this.thirdShort);
                output.writeShort(this.fourthShort);
                output.writeLong(this.longValue);
            } finally {
                output.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
