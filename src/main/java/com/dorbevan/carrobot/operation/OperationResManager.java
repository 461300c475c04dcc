/*
 * Keeps a local cache of resource entries: a JSON config file and downloaded media named
 * id-version.image and id-version.audio, all inside an "operator" folder of the app cache
 * directory. loadLocalConf reads the saved config into conf. startRequestRes merges a server
 * config into it and starts downloads whose callbacks mark entries done and rewrite the file.
 * getOperationRes drops long-expired entries with their files, then hands a listener the duration
 * and paths of the first in-range, fully downloaded entry still under its display limit, and bumps
 * that entry's count. getOperationRes, startRequestRes and the download callbacks all lock the
 * same instance.
 */
package com.dorbevan.carrobot.operation;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.aibase.common.DateUtil;
import com.dorbevan.aibase.common.FileUtil;
import com.dorbevan.aibase.common.logger.LogLevel;
import com.dorbevan.aibase.http.http.HttpTrigger;
import com.dorbevan.aibase.http.http.ResponseHandler;
import com.dorbevan.carrobot.LauncherApplication;
import com.dorbevan.carrobot.operation.OperationConf.ResourceItem;
import com.dorbevan.carrobot.server.request.ByteArrayGetRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class OperationResManager {
    private static final String TAG = "OperationResManager";
    /**
     * Created lazily by getInstance, which does no locking of its own.
     */
    private static OperationResManager instance;
    /**
     * The trailing separator lets file names be appended directly to this path.
     */
    private String cacheDir = LauncherApplication.getContext().getCacheDir().getAbsolutePath() + File.separator + "operator" + File.separator;
    private String localConfPath = cacheDir + "localConf.json";
    private OperationConf conf;

    public static OperationResManager getInstance() {
        if (instance == null) {
            instance = new OperationResManager();
        }

        return instance;
    }

    /**
     * Creates the cache folder up front so later writes and listFiles have a directory to work in.
     */
    OperationResManager() {
        ensureDir(cacheDir);
    }

    /**
     * 加载本地配置文件
     */
    public OperationConf loadLocalConf() {
        // Empty content leaves conf null, which getOperationRes treats as nothing to show.
        String localJson = readFile(localConfPath);
        AILog.d(TAG, "loadLocalOperationConf(), localJson:" + localJson, LogLevel.RELEASE);
        conf = !TextUtils.isEmpty(localJson) ? new OperationConf(localJson) : null;
        return conf;
    }

    /**
     * 获取运营资源
     */
    public synchronized void getOperationRes(ResLoadListener listener) {
        // setDuration is called exactly once per call: with lastSeconds when an entry is chosen,
        // otherwise with one second; the two paths are set only when an entry is chosen.
        AILog.d(TAG, "getOperationRes()");
        boolean found = false;
        boolean needSave = false;
        if (null == conf) {
            AILog.e(TAG, "getOperationRes(), localJson is null", LogLevel.RELEASE);
            listener.setDuration(1 * 1000);
        } else {
            for (int i = 0; i < conf.size(); i++) {
                ResourceItem item = conf.getItem(i);
                if (null != item) {
                    // calcExpiredHour returns 0 when endTime fails to parse, so such an entry is
                    // never removed here. An entry that ended 13 hours ago gives 13 and is
                    // removed; one ended 12 hours 59 minutes ago gives 12 and stays.
                    long expiredHour = calcExpiredHour(item.getEndTime());
                    if (expiredHour > 12) {
                        AILog.d(TAG, "getOperationRes(), index:" + i + " expired and clear res", LogLevel.RELEASE);
                        needSave = true;
                        // removeRes drops the entry and its files, and i-- makes the loop revisit
                        // this index, which now holds the next entry.
                        removeRes(conf, i--);
                        continue;
                    }
                    // 检查在时间范围内; only the first qualifying item is shown and counted
                    if (!found && isInDateRange(item.getStartTime(), item.getEndTime())) {
                        AILog.d(TAG, "getOperationRes(), date available, index:" + i + " available res:" + item,
                                LogLevel.RELEASE);
                        // Audio is checked before image. A skipped entry leaves found false, so a
                        // later in-range entry can still be chosen in this pass.
                        if ((!TextUtils.isEmpty(item.getAudioUrl()) && !item.isAudioDone())) {
                            AILog.w(TAG, "getOperationRes(), audio not done", LogLevel.RELEASE);
                        } else if (!TextUtils.isEmpty(item.getImgUrl()) && !item.isImgDone()) {
                            AILog.w(TAG, "getOperationRes(), image not done", LogLevel.RELEASE);
                        } else if (item.getShowCount() < item.getShowTimes()) {
                            // lastSeconds is in seconds; 5 becomes 5000 milliseconds.
                            listener.setDuration(item.getLastSeconds() * 1000);
                            // Paths follow the same id-version naming that requestRemoteRes used
                            // when it stored the downloads.
                            listener.setImagePath(generateFileName(cacheDir, item.getId(), item.getVersion(), "image"));
                            listener.setAudioPath(generateFileName(cacheDir, item.getId(), item.getVersion(), "audio"));
                            // Writes the JSON only. The count persists through saveToFile below,
                            // while item keeps its old value in memory.
                            conf.setShowCount(i, item.getShowCount() + 1);
                            needSave = true;
                            found = true;
                        } else {
                            AILog.w(TAG, "getOperationRes(), reach showlimit, showCount:" + item.getShowCount(),
                                    LogLevel.RELEASE);
                        }
                    }
                }
            }

            if (!found) {
                AILog.d(TAG, "getOperationRes(), not found res");
                listener.setDuration(1 * 1000);
            }

            // One write covers both the expired removals and the new count.
            if (needSave) {
                saveToFile(localConfPath, conf.toString());
            }
        }
    }

    /**
     * Returns null when the file is missing or reading fails; BitmapFactory also yields null for
     * data it cannot decode.
     */
    public static Bitmap decodeBitmap(String path) {
        try {
            FileInputStream is = new FileInputStream(path);
            Bitmap bitmap = BitmapFactory.decodeStream(is);
            is.close();
            return bitmap;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 启动请求运营资源，解析响应内容，并下载相关媒资文并写入
     */
    public synchronized void startRequestRes(String json) {
        AILog.d(TAG, "startRequestRes()");
        // parseConf always returns an object. With no local conf, the server conf becomes conf as
        // is and nothing is written until a download succeeds. Downloads then start for every
        // merged entry not yet marked done.
        OperationConf newConf = mergeConf(parseConf(json), conf);
        if (null != newConf) {
            conf = newConf;
            requestRemoteRes(newConf);
        }
    }

    /**
     * 解析响应内容提取运营配置
     */
    private OperationConf parseConf(String json) {
        // Empty or unparsable text yields an object with no items rather than null.
        return new OperationConf(json);
    }

    /**
     * 比较本地配置与服务端配置合并
     */
    private OperationConf mergeConf(OperationConf newConf, OperationConf localConf) {
        // Matches entries by id. An unknown id is appended. A known id whose local version sorts
        // lower as a string is replaced: the old entry and its files are removed and the new JSON
        // appended. Otherwise the local entry keeps its counts and done flags. For example local
        // "1.2" against server "1.3" is replaced.
        AILog.d(TAG, "mergeOperationConf(), enter");
        if (null == newConf) {
            AILog.w(TAG, "mergeOperationConf(), newConf is null", LogLevel.RELEASE);
        } else if (null == localConf) {
            AILog.w(TAG, "mergeOperationConf(), localConf is null", LogLevel.RELEASE);
            localConf = newConf;
        } else {
            boolean needSave = false;
            for (int i = 0; i < newConf.size(); i++) {
                ResourceItem newItem = newConf.getItem(i);
                JSONObject newItemJson = newConf.getMarketJson(i);
                if (null != newItem) {
                    boolean found = false;
                    for (int j = 0; j < localConf.size(); j++) {
                        ResourceItem item = localConf.getItem(j);
                        if (null != item && TextUtils.equals(newItem.getId(), item.getId())) {
                            found = true;
                            if (item.getVersion().compareTo(newItem.getVersion()) < 0) {
                                needSave = true;
                                // The replacement is appended at the end, so the entry's position
                                // in the list changes.
                                removeRes(localConf, j--);
                                localConf.addItem(newItemJson);
                            }
                            break;
                        }
                    }

                    if (!found) {
                        localConf.addItem(newItemJson);
                        needSave = true;
                    }
                }
            }

            // Saves only when something was added or replaced; the merged local conf is returned
            // either way.
            if (needSave) {
                saveToFile(localConfPath, localConf.toString());
            }
        }

        return localConf;
    }

    /**
     * 请求远程资源，并写入本地运营配置文件
     */
    private void requestRemoteRes(OperationConf operationConf) {
        // Fetches each item's media not yet marked done. Every successful download sets its flag
        // on the item found by id and version and rewrites the whole conf file.
        for (int i = 0; i < operationConf.size(); i++) {
            ResourceItem item = operationConf.getItem(i);
            if (null != item) {
                String id = item.getId();
                String version = item.getVersion();
                String audioUrl = item.getAudioUrl();
                String imgUrl = item.getImgUrl();

                AILog.d(TAG, "requestRemoteRes(), index:" + i + ", id:" + id + ", version:" + version);

                // Audio and image are fetched independently, and each callback sets only its own
                // flag.
                if (!item.isAudioDone()) {
                    AILog.d(TAG, " --->> requestRemoteRes(), audioUrl:" + audioUrl, LogLevel.RELEASE);
                    downloadFile(audioUrl, generateFileName(cacheDir, id, version, "audio"), new DownloadCallback() {
                        @Override
                        public void onSuccess() {
                            synchronized (OperationResManager.this) {
                                // Looks the entry up again at callback time because removals in
                                // getOperationRes or a later merge may have moved or dropped it;
                                // -1 leaves the file on disk but sets no flag and saves nothing.
                                int current = indexOfItem(operationConf, id, version);
                                if (current >= 0) {
                                    operationConf.setAudioDone(current, true);
                                    saveToFile(localConfPath, operationConf.toString());
                                }
                            }
                        }

                        @Override
                        public void onFailure() {
                        }
                    });
                }

                if (!item.isImgDone()) {
                    AILog.d(TAG, " --->> requestRemoteRes(), imgUrl:" + imgUrl, LogLevel.RELEASE);
                    downloadFile(imgUrl, generateFileName(cacheDir, id, version, "image"), new DownloadCallback() {
                        @Override
                        public void onSuccess() {
                            synchronized (OperationResManager.this) {
                                int current = indexOfItem(operationConf, id, version);
                                if (current >= 0) {
                                    operationConf.setImgDone(current, true);
                                    saveToFile(localConfPath, operationConf.toString());
                                }
                            }
                        }

                        @Override
                        public void onFailure() {
                        }
                    });
                }
            }
        }
    }

    /**
     * 运营配置内容写入运营配置文件
     */
    private void saveToFile(String filePath, String content) {
        // Every save writes the complete JSON text of the conf.
        AILog.d(TAG, "---saveToFile(), content:" + content);
        FileUtil.saveStringToFile(filePath, content, false);
    }

    /**
     * Returns the first index whose id and version both match, or -1.
     */
    private int indexOfItem(OperationConf operationConf, String id, String version) {
        for (int i = 0; i < operationConf.size(); i++) {
            ResourceItem item = operationConf.getItem(i);
            if (null != item && TextUtils.equals(id, item.getId()) && TextUtils.equals(version, item.getVersion())) {
                return i;
            }
        }
        return -1;
    }

    private void removeRes(OperationConf localConf, int i) {
        if (null != localConf) {
            ResourceItem item = localConf.getItem(i);
            if (null != item) {
                localConf.removeItem(i);
                // The pattern for id "a1", version "2" is "a1-2.*". matches() reads it as a
                // regular expression, so it covers both "a1-2.image" and "a1-2.audio".
                clearResFiles(cacheDir, generateFileName("", item.getId(), item.getVersion(), "*"));
            }
        }
    }

    private void clearResFiles(String parentPath, String regex) {
        AILog.i(TAG, "clearResFile(), regex:" + regex, LogLevel.RELEASE);
        File file = new File(parentPath);
        File[] subFiles = file.listFiles();
        // Only regular files whose whole name matches the pattern are deleted.
        for (int i = 0; i < subFiles.length; i++) {
            if (!subFiles[i].isDirectory() && subFiles[i].isFile() && subFiles[i].getName().matches(regex)) {
                subFiles[i].delete();
            }
        }
    }

    /**
     * 读取文本文件
     */
    private String readFile(String filePath) {
        return FileUtil.readFileContent(filePath);
    }

    /**
     * 根据资源url获取远程字节流文件
     */
    private void downloadFile(String url, final String fileName, final DownloadCallback callback) {
        // A target whose resolved path leaves the cache folder, such as one built from an id
        // containing "../", gets an immediate onFailure and no request is sent.
        if (!isInCacheDir(fileName)) {
            AILog.e(TAG, "downloadFile(), fileName outside cacheDir:" + fileName, LogLevel.RELEASE);
            callback.onFailure();
            return;
        }
        ByteArrayGetRequest request = new ByteArrayGetRequest(url);
        // The request runs off the UI thread, so both callbacks arrive on another thread.
        HttpTrigger.sendInNoneUIThread(request, new ResponseHandler<byte[]>() {
            @Override
            public void onSuccess(byte[] data, boolean isCache) {
                AILog.i(TAG, "onSuccess(), data:" + data.length + ", fileName:" + fileName);
                writeFile(fileName, data);
                // writeFile swallows IO errors, so this length check is what turns a failed or
                // partial write into onFailure.
                if (new File(fileName).length() == data.length) {
                    callback.onSuccess();
                } else {
                    callback.onFailure();
                }
            }

            @Override
            public void onFailure(int errorCode) {
                AILog.e(TAG, "onFailure(), errorCode:" + errorCode, LogLevel.RELEASE);
                callback.onFailure();
            }
        });
    }

    private boolean isInCacheDir(String filePath) {
        try {
            // The added separator keeps a sibling folder such as "operator2" from passing the
            // prefix test.
            String base = new File(cacheDir).getCanonicalPath() + File.separator;
            return new File(filePath).getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private String generateFileName(String parentPath, String id, String version, String suffix) {
        // For example "", "a1", "2", "audio" gives "a1-2.audio"; passing cacheDir as parentPath
        // gives the full path.
        String fileName = parentPath + id + "-" + version + "." + suffix;
        AILog.d(TAG, "generateFileName(), fileName:" + fileName);
        return fileName;
    }

    /**
     * 写入文件
     */
    private void writeFile(String filePath, byte[] data) {
        try {
            File file = new File(filePath);
            // try-with-resources closes the stream even when write throws; an existing file is
            // replaced, not appended to.
            try (FileOutputStream fos = new FileOutputStream(file)) {
                fos.write(data);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void ensureDir(String dirPath) {
        File file = new File(dirPath);
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    /**
     * 检查当前日期是否在要展示时间范围内
     */
    private boolean isInDateRange(String startTime, String endTime) {
        // The strings are compared character by character, so this works as date order only when
        // the stored times and the current-date string share one zero-padded layout. Both bounds
        // are inclusive.
        String nowDate = DateUtil.getNowDateString();
        int startCheck = nowDate.compareTo(startTime);
        int endCheck = nowDate.compareTo(endTime);
        AILog.d(TAG, "checkAvailable(), startCheck:" + startCheck + ", endCheck:" + endCheck);
        return startCheck >= 0 && endCheck <= 0;
    }

    /**
     * 计算结束时间距离当前时间过了多长小时
     */
    private long calcExpiredHour(String endTimeStr) {
        // Stays 0 when parsing fails, which getOperationRes treats as not expired.
        long hour = 0;
        try {
            Date nowDate = new Date();
            Date endTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(endTimeStr);
            // Division truncates toward zero: 90 minutes past the end gives 1, and an end time
            // still ahead gives 0 or a negative number.
            hour = (nowDate.getTime() - endTime.getTime()) / 1000 / 3600;
            AILog.d(TAG, "calcExpiredHour(), hour:" + hour);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hour;
    }

    /**
     * requestRemoteRes ignores onFailure, so the done flag stays false and the next
     * startRequestRes tries the download again.
     */
    interface DownloadCallback {
        void onSuccess();

        void onFailure();
    }

    /**
     * Receives one display decision per getOperationRes call.
     */
    public interface ResLoadListener {
        void setDuration(int millis);

        void setImagePath(String path);

        void setAudioPath(String path);
    }
}
