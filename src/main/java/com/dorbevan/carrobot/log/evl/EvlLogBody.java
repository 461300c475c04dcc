/*
 * Event log record of type "evl", rotated once its file passes 2048 bytes. encode appends one
 * big-endian record to the type's file: the session id, the name and the parameter each with a
 * one-byte length, the note with a two-byte length, and then the event time.
 */
package com.dorbevan.carrobot.log.evl;

import android.content.Context;
import android.text.TextUtils;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.carrobot.log.LogBody;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

public class EvlLogBody extends LogBody {
    public String eventName;
    public String eventNote;
    public String eventParam;
    public long eventTime;

    public EvlLogBody(Context context) {
        super(context, "evl", 2048);
    }

    public void encode(File file) {
        DataOutputStream output = null;
        try {
            AILog.d("evl", "event=" + this.eventName);
            output = new DataOutputStream(this.context.openFileOutput(file.getName(), Context.MODE_APPEND));
            output.writeLong(getSessionID());
            // A null or empty string is written as a zero length with no chars; writeBytes keeps
            // only the low byte of each char.
            if (TextUtils.isEmpty(this.eventName)) {
                output.writeByte(0);
            } else {
                output.writeByte(this.eventName.length());
                output.writeBytes(this.eventName);
            }
            if (TextUtils.isEmpty(this.eventParam)) {
                output.writeByte(0);
            } else {
                output.writeByte(this.eventParam.length());
                output.writeBytes(this.eventParam);
            }
            if (TextUtils.isEmpty(this.eventNote)) {
                output.writeShort(0);
            } else {
                output.writeShort(this.eventNote.length());
                output.writeBytes(this.eventNote);
            }
            // Example: name "tap", no param and note "ok" give 8+1+3+1+2+2+8 = 25 bytes.
            output.writeLong(this.eventTime);
            output.close();
        } catch (IOException e) {
            e.printStackTrace();
            // Closes the stream when a write fails partway through.
            if (output != null) {
                try {
                    output.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
