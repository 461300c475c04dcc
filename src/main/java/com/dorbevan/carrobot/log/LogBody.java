/*
 * Base for one kind of binary log record. It holds the type name used to name files, a format
 * version, a per-type size limit, and a session id that the manager stamps before each write.
 * Subclasses append one record in encode, and isNeedUpdate decides when the file rotates.
 */
package com.dorbevan.carrobot.log;

import android.content.Context;

import com.dorbevan.aibase.common.AILog;

import java.io.File;

public abstract class LogBody {
    protected Context context;
    private String logType = "unknown";
    protected String logVersion = "Mario1";
    protected long maxStoreSize = 500;
    private long sessionID;

    public LogBody(Context context, String logType) {
        this.context = context;
        this.logType = logType;
    }

    public LogBody(Context context, String logType, long maxSize) {
        this.context = context;
        this.logType = logType;
        this.maxStoreSize = maxSize;
    }

    public boolean isNeedUpdate(File file) {
        long len = file.length();
        AILog.d("LogBody", "file=" + file.getAbsolutePath() + ",len=" + len + ",sotresize=" + this.maxStoreSize);
        // The test is strictly greater: with the default 500, a 500-byte file is kept and a
        // 501-byte file triggers rotation.
        if (len > this.maxStoreSize) {
            return true;
        }
        return false;
    }

    public String getLogType() {
        return this.logType;
    }

    public String getLogVersion() {
        return this.logVersion;
    }

    public void setSessionID(long sessionID) {
        this.sessionID = sessionID;
    }

    public long getSessionID() {
        return this.sessionID;
    }

    public abstract void encode(File file);
}
