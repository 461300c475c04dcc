package com.quavador.common;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Log of the speech SDK. Debug and info lines reach logcat only while LOGCAT_DEBUGABLE is on;
 * warnings and errors always do. After init, lines at or above the given level are also appended to
 * a file in the external cache directory while LOGFILE_DEBUGABLE is on.
 */
public class Log {

    public static boolean LOGCAT_DEBUGABLE = false;
    public static boolean LOGFILE_DEBUGABLE = false;

    private static int sFileLevel = android.util.Log.VERBOSE;
    private static File sLogFile;

    /**
     * @param level    lowest android.util.Log priority written to the file
     * @param context  context whose external cache directory holds the file
     * @param fileName name of the log file
     */
    public static synchronized void init(int level, Context context, String fileName) {
        sFileLevel = level;
        sLogFile = new File(Util.getExternalCacheDir(context), fileName);
    }

    public static void d(String tag, String msg) {
        if (LOGCAT_DEBUGABLE) {
            android.util.Log.d(tag, String.valueOf(msg));
        }
        toFile(android.util.Log.DEBUG, tag, msg);
    }

    public static void i(String tag, String msg) {
        if (LOGCAT_DEBUGABLE) {
            android.util.Log.i(tag, String.valueOf(msg));
        }
        toFile(android.util.Log.INFO, tag, msg);
    }

    public static void w(String tag, String msg) {
        android.util.Log.w(tag, String.valueOf(msg));
        toFile(android.util.Log.WARN, tag, msg);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, String.valueOf(msg));
        toFile(android.util.Log.ERROR, tag, msg);
    }

    private static synchronized void toFile(int level, String tag, String msg) {
        if (!LOGFILE_DEBUGABLE || sLogFile == null || level < sFileLevel) {
            return;
        }
        FileWriter writer = null;
        try {
            writer = new FileWriter(sLogFile, true);
            String time = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
            writer.write(time + " " + "VDIWE".charAt(Math.max(0, Math.min(4, level - 2))) + "/" + tag
                    + ": " + msg + "\n");
        } catch (IOException e) {
            android.util.Log.w("Log", "cannot write log file " + sLogFile + ": " + e);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
