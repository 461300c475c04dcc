/*
 * Copies device logs into a file while the service runs. onCreate prepares logcat directories
 * under the internal cache and, when external storage is mounted, under the external cache. A
 * background thread then picks a file named by day and starts a logcat child process that writes
 * into it. The process handle is kept in logcatProcess so onDestroy can kill it.
 */
package com.dorbevan.carrobot.debug;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;

import com.dorbevan.aibase.common.AILog;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LogCatAnalysisService extends Service {
    private Process logcatProcess;
    /**
     * The pattern only goes down to the day, so every start on the same calendar day maps to the
     * same file name.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private String cacheLogDir;
    private String externalLogDir;

    @Override
    public void onCreate() {
        super.onCreate();
        createLogDirs(this);

        // File creation and the process launch run on this thread rather than on the thread that
        // calls onCreate.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                String logFileName = createLogFile();

                if (logFileName == null) {
                    AILog.e("LogCatAnalysisService", "logFileName IS NULL ");
                    return;
                }
                AILog.d("LogCatAnalysisService", "logFileName : " + logFileName);

                List<String> cmd = new ArrayList<>();
                // -f sends logcat output to the file instead of stdout, and -v time puts a
                // timestamp on each line; the remaining entries are passed as tag filters.
                cmd.add("logcat");
                cmd.add("-f");
                cmd.add(logFileName);
                cmd.add("-v");
                cmd.add("time");
                cmd.add(" wtk_log:V");
                cmd.add(" KERNEL:V");
                cmd.add(" DEBUG:V");
                cmd.add(" libc:F");
                cmd.add(" com.amap.api.services:V");
                cmd.add(" System.err:V");
                cmd.add(" *:S");
                try {
                    logcatProcess = Runtime.getRuntime().exec(cmd.toArray(new String[cmd.size()]));
                } catch (Exception e) {
                    AILog.e("LogCatAnalysisService", "Exception == >" + e.getMessage(), e);
                }
            }
        });
        thread.start();
    }

    /**
     * Each directory is set inside its own try, so a failure on one side leaves only that field
     * null; a null external cache directory throws inside the second try and leaves externalLogDir
     * null.
     */
    private void createLogDirs(Context context) {
        try {
            File cacheDir = context.getCacheDir();
            if (cacheDir != null) {
                cacheLogDir = cacheDir.getAbsolutePath() + File.separator + "logcat";
                new File(cacheLogDir).mkdir();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                externalLogDir = context.getExternalCacheDir().getAbsolutePath() + File.separator + "logcat";
                new File(externalLogDir).mkdir();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String createLogFile() {
        String result = null;

        String logFileName = dateFormat.format(new Date()) + ".log";
        File file;
        // External storage is used when it is mounted and its directory was made; otherwise the
        // internal cache directory is used. With neither, the method returns null and the logging
        // thread ends.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
                && externalLogDir != null) {
            file = new File(externalLogDir + File.separator + logFileName);
        } else if (cacheLogDir != null) {
            file = new File(cacheLogDir + File.separator + logFileName);
        } else {
            return result;
        }
        try {
            // createNewFile leaves an existing file untouched, so a second start on the same day
            // still returns that path.
            file.createNewFile();
            result = file.getAbsolutePath();
            AILog.d("LogCatAnalysisService", "Log stored the path is:" + result);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can be started but not bound.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Killing the child process stops the log capture; clearing the field makes a repeat call
        // do nothing.
        if (logcatProcess != null) {
            logcatProcess.destroy();
            logcatProcess = null;
        }
    }
}
