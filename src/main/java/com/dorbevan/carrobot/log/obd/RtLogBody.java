/*
 * Free-text log record of type "rt" with the default 500-byte limit. encode appends the session
 * id, the time of the write, and the message with a two-byte length, all big-endian, to the type's
 * file.
 */
package com.dorbevan.carrobot.log.obd;

import android.content.Context;
import android.text.TextUtils;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.carrobot.log.LogBody;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;

public class RtLogBody extends LogBody implements Serializable {
    public static final String RT_TAG = "rt";
    public String msg;

    public RtLogBody(Context context) {
        super(context, "rt");
    }

    public void encode(File file) {
        DataOutputStream output = null;
        try {
            AILog.d("rt", "msg=" + this.msg);
            output = new DataOutputStream(this.context.openFileOutput(file.getName(), Context.MODE_APPEND));
            output.writeLong(getSessionID());
            // The timestamp is taken here at encode time; it is not held in a field.
            output.writeLong(System.currentTimeMillis());
            if (TextUtils.isEmpty(this.msg)) {
                output.writeShort(0);
            } else {
                output.writeShort(this.msg.length());
                // Example: msg "hi" gives 8+8+2+2 = 20 bytes, and each char keeps only its low
                // byte.
                output.writeBytes(this.msg);
            }
            output.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
