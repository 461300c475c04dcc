package com.dorbevan.carrobot.log;

import android.content.Context;
import android.text.TextUtils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * Header written once at the start of every new log file.
 */
public final class LogHeader {
    private String deviceId = "unknown";
    private String version = "";
    private String type = "";

    /**
     * Null or empty values are ignored, so the field keeps its default.
     */
    public void setDeviceId(String deviceId) {
        if (!TextUtils.isEmpty(deviceId)) {
            this.deviceId = deviceId;
        }
    }

    public void setVersion(String version) {
        if (!TextUtils.isEmpty(version)) {
            this.version = version;
        }
    }

    public void setType(String type) {
        if (!TextUtils.isEmpty(type)) {
            this.type = type;
        }
    }

    /**
     * Each field is one length byte followed by its chars, in the order version, deviceId, type.
     * writeByte keeps only the low 8 bits of a length. MODE_PRIVATE truncates the file. openFileOutput
     * resolves the bare name inside the app files directory.
     */
    public void writeTo(File file, Context context) {
        try (DataOutputStream output = new DataOutputStream(context.openFileOutput(file.getName(), Context.MODE_PRIVATE))) {
            output.writeByte(this.version.length());
            output.writeBytes(this.version);
            output.writeByte(this.deviceId.length());
            output.writeBytes(this.deviceId);
            output.writeByte(this.type.length());
            output.writeBytes(this.type);
            output.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
