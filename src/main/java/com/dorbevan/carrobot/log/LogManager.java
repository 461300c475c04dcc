/*
 * Routes log records to one file per log type in the app files directory and hands the file off
 * for upload once it grows past the body's limit. submitLog queues a record on a small pool, and
 * each task calls the synchronized writeLog. writeLog finds or creates the file for the type, has
 * the body append itself, and asks LogUploader whether to rotate. init sets the device id, session
 * and uploader; writeLog runs init itself while the uploader is unset.
 */
package com.dorbevan.carrobot.log;

import android.content.Context;
import android.os.Build;

import com.dorbevan.carrobot.LauncherApplication;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class LogManager {
    private static volatile LogManager instance = null;
    private File logDir;
    private Context context;
    private HashMap<String, File> fileMap = new HashMap();
    private long sessionId;
    private String serial;
    /**
     * When 4 threads are busy and 3 tasks are queued, a new submission drops the oldest queued
     * task, so bursts can lose records.
     */
    private ThreadPoolExecutor executor = new ThreadPoolExecutor(2, 4, 3, TimeUnit.SECONDS, new ArrayBlockingQueue(3),
            new ThreadPoolExecutor.DiscardOldestPolicy());
    private LogUploader uploader = null;

    public static LogManager getInstance() {
        if (instance == null) {
            synchronized (LogManager.class) {
                if (instance == null) {
                    instance = new LogManager();
                }
            }
        }
        return instance;
    }

    public void init(Context context, String deviceID, long sessionId) {
        this.serial = deviceID;
        this.context = context;
        this.sessionId = sessionId;
        this.uploader = new LogUploader(context);
        ensureLogDir();
    }

    private void ensureLogDir() {
        File dataDir = null;
        if (this.context == null) {
            this.context = LauncherApplication.getInstance();
        }
        if (this.logDir == null && this.context != null) {
            // openFileOutput, used for the header and every record, resolves bare names in
            // getFilesDir, so logDir must be that directory for these File objects to name the
            // same files.
            dataDir = this.context.getFilesDir();
            String path = "/data/data/" + this.context.getPackageName() + "/";
            if (dataDir != null) {
                path = this.context.getFilesDir().getAbsolutePath();
            }
            this.logDir = new File(path);
            if (!this.logDir.exists()) {
                this.logDir.mkdirs();
            }
        }
    }

    private File getLogFile(final LogBody body) {
        ensureLogDir();
        if (this.logDir == null) {
            return null;
        }
        // Matches by name prefix and takes the first hit in listFiles order, so a file left from
        // an earlier run is reused and appended to.
        File[] files = this.logDir.listFiles(new FileFilter() {
            public boolean accept(File pathname) {
                return pathname.getName().startsWith(body.getLogType());
            }
        });
        if (files == null || files.length <= 0) {
            return createLogFile(body);
        }
        return files[0];
    }

    private File createLogFile(LogBody body) {
        // Names take the form type_uuid.log; the header written below opens the new empty file
        // with truncation and goes first.
        File file = new File(this.logDir.getPath() + "/" + body.getLogType() + "_" + UUID.randomUUID().toString() + ".log");
        try {
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        LogHeader header = new LogHeader();
        header.setDeviceId(this.serial);
        header.setVersion(body.getLogVersion());
        header.setType(body.getLogType());
        header.writeTo(file, this.context);
        return file;
    }

    /**
     * Synchronized so the cached file map and the appends from pool threads happen one at a time.
     */
    public synchronized void writeLog(LogBody body) {
        body.setSessionID(this.sessionId);
        File file = this.fileMap.get(body.getLogType());
        if (file == null) {
            file = getLogFile(body);
            if (file == null) {
                return;
            }
            this.fileMap.remove(body.getLogType());
            this.fileMap.put(body.getLogType(), file);
        }
        if (file != null) {
            if (this.uploader == null) {
                // This runs after the session stamp above, so this record keeps the previous
                // session value, which is zero before any init.
                getInstance().init(LauncherApplication.getContext(), Build.SERIAL, System.currentTimeMillis());
            }
            body.encode(file);
            if (this.uploader == null || !this.uploader.needsUpload(file, body)) {
                return;
            }
            // The fresh file replaces the cache entry before the full one goes to the uploader, so
            // later writes land in the new file while the old one is renamed and sent.
            File newFile = createLogFile(body);
            this.fileMap.remove(body.getLogType());
            this.fileMap.put(body.getLogType(), newFile);
            this.uploader.upload(file, body.getLogType());
        }
    }

    public void submitLog(LogBody log) {
        this.executor.execute(new WriteTask(log));
    }

    class WriteTask implements Runnable {
        LogBody body;

        public WriteTask(LogBody log) {
            this.body = log;
        }

        public void run() {
            LogManager.this.writeLog(this.body);
        }
    }
}
