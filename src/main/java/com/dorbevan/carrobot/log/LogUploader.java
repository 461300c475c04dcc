/*
 * Sends full log files to the server in the background. upload queues a task that gives the file a
 * random .zip name in the same directory and then posts its bytes with LogRequest. The file is
 * deleted whether the request succeeds or fails. needsUpload only delegates to the body's size
 * rule.
 */
package com.dorbevan.carrobot.log;

import android.content.Context;
import android.text.TextUtils;

import com.dorbevan.aibase.common.FileUtil;
import com.dorbevan.aibase.http.http.HttpTrigger;
import com.dorbevan.aibase.http.http.ResponseHandler;
import com.dorbevan.carrobot.server.request.LogRequest;
import com.dorbevan.carrobot.server.response.LogResponse;
import com.dorbevan.util.PropertyStore;

import java.io.File;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class LogUploader {
    private static long maxLength = 500;
    private Context context = null;
    private ThreadPoolExecutor executor;
    private UploadTask task;

    class UploadTask implements Runnable {
        File file;
        String logType;

        UploadTask() {
        }

        public void run() {
            LogUploader.this.renameAndUpload(this.file, this.logType);
        }

        public void set(File file, String type) {
            this.file = file;
            this.logType = type;
        }
    }

    public LogUploader(Context context) {
        this.context = context;
        this.executor = new ThreadPoolExecutor(2, 4, 3, TimeUnit.SECONDS, new ArrayBlockingQueue(3),
                new ThreadPoolExecutor.DiscardOldestPolicy());
        // Only a non-empty, digits-only posloglen replaces the static limit, which all instances
        // share; a digit string beyond int range makes parseInt throw here.
        if (!(TextUtils.isEmpty(PropertyStore.getInstance().getProperty("posloglen")) || !TextUtils.isDigitsOnly(PropertyStore.getInstance().getProperty("posloglen")))) {
            maxLength = Integer.parseInt(PropertyStore.getInstance().getProperty("posloglen"));
        }
    }

    public synchronized void upload(File file, String logType) {
        // A new task is made for each call, and the field keeps only the latest one; when the
        // queue is full, the oldest waiting upload is dropped.
        this.task = new UploadTask();
        this.task.set(file, logType);
        this.executor.execute(this.task);
    }

    public boolean needsUpload(File file, LogBody body) {
        return body.isNeedUpdate(file);
    }

    private void renameAndUpload(File file, String logType) {
        if (file != null && !logType.equals("")) {
            String path = file.getParent() + "/";
            File zipFile = new File(path + UUID.randomUUID().toString() + ".zip");
            // Only the name changes; the bytes, header included, stay as written.
            file.renameTo(zipFile);
            uploadFile(zipFile, logType);
        }
    }

    public void uploadFile(final File file, String logType) {
        String posLogSwitch = PropertyStore.getInstance().getProperty("positionlog");
        // Any value other than "0", including an absent property, sends the file; with "0" nothing
        // is posted and the renamed file stays on disk.
        if (!"0".equals(posLogSwitch)) {
            LogRequest request = new LogRequest();
            request.setBody(FileUtil.readFile(file));
            HttpTrigger.sendInNoneUIThread(request, new ResponseHandler<LogResponse>() {
                public void onSuccess(LogResponse logResponse, boolean isCache) {
                    handleResponse(logResponse, isCache);
                }

                public void handleResponse(LogResponse res, boolean fromCache) {
                    file.delete();
                }

                public void onFailure(int code) {
                    file.delete();
                }
            });
        }
    }
}
