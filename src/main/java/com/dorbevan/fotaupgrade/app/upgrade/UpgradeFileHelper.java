/*
 * Decides from a JSON upgrade description whether an upgrade is needed and turns that description
 * into a queue of UpgradeRemoteFile items. It sets the TaskHandle to zip (full) or patch
 * (incremental) mode, starts one worker runnable from TaskFactory on the shared thread pool, and
 * hands it the head of the queue. The inner UpgradeCallback first forwards every event to the
 * caller's listener. On each completion or failure it drops the head, hands the next head to the
 * worker, and releases the queue and worker once the queue is empty. The queue and the two
 * runnable fields are shared state, changed while holding the config object's lock. The class also
 * prunes and lists non-empty zip files in /sdcard/carrobotUpgrade/app/.
 */
package com.dorbevan.fotaupgrade.app.upgrade;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.aibase.common.ThreadPoolManager;
import com.dorbevan.carrobot.LauncherApplication;
import com.dorbevan.fotaupgrade.app.NetUtil;
import com.dorbevan.fotaupgrade.app.UpgradeApk;
import com.dorbevan.fotaupgrade.app.UpgradeListener;
import com.dorbevan.fotaupgrade.app.UpgradeQueue;
import com.dorbevan.fotaupgrade.app.UpgradeRemoteFile;
import com.dorbevan.util.PrefHelper;

import java.io.File;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used as a singleton: call getInstance, then init with a non-null TaskHandle, then download.
 * Until init runs, download only logs and returns.
 */
public class UpgradeFileHelper {
    private static final String TAG = "UpgradeFileHelper";

    /**
     * Holds the mode (zip or patch) that parse sets and that every callback branches on. It is
     * also the monitor guarding queue, zipRunnable and patchRunnable.
     */
    private TaskHandle config;
    /**
     * The head is the item currently handed to the worker. It stays in the queue until a callback
     * polls it, so peek after poll always yields the next item to dispatch.
     */
    private UpgradeQueue queue;
    /**
     * A non-null value means a zip worker has been created and submitted. download treats that as
     * "already running" and does not start a second one.
     */
    private ZipRunnable zipRunnable;
    private PatchRunnable patchRunnable;
    /**
     * The caller's listener from init. It may be null, in which case events are only handled
     * internally.
     */
    private UpgradeListener callback;
    /**
     * Created in init and passed to TaskFactory, so the worker reports to this class first and the
     * caller's listener second.
     */
    private UpgradeCallback innerListener;

    private static UpgradeFileHelper instance = null;

    private UpgradeFileHelper() {

    }

    /**
     * Returns false for empty JSON, for an unparsable document, and for upgrade types other than
     * "apk", "patch" or none. For "apk" (or none) it compares each listed package's installed
     * versionCode with the remote version. The JSON is saved to preferences only when the result
     * is true. For "patch" it always saves the JSON and returns true, without any version check.
     */
    public static boolean hasUpgrade(Context context, String model, String jsonData) {
        String upgradeType = "";

        boolean hasUpgrade = true;
        if (!TextUtils.isEmpty(jsonData)) {
            try {
                JSONObject rootObject = new JSONObject(jsonData);
                upgradeType = rootObject.optString("upgradeType");
                // A missing upgradeType is treated the same as "apk".
                if ((TextUtils.isEmpty(upgradeType) || TextUtils.equals(upgradeType, "apk")) && !TextUtils.isEmpty(jsonData)) {
                    JSONArray array = rootObject.optJSONArray("apks");
                    // If "apks" is absent or empty, hasUpgrade keeps its initial true, so the
                    // document still counts as an upgrade.
                    if (array != null && array.length() > 0) {
                        int apkSize = array.length();
                        int versionEqualsCount = 0;
                        boolean isRemoteStNative = false;
                        for (int j = 0; j < apkSize; j++) {
                            UpgradeApk apk = parseApk(context, model, array.optJSONObject(j));
                            if (apk != null && !TextUtils.isEmpty(apk.pkgName)) {
                                // An app that is not installed reads as version 0, so any positive
                                // remote version makes it count as newer.
                                final int nativeVersion = getPkgVersion(apk.pkgName);
                                // A non-numeric remote version throws NumberFormatException, which
                                // the catch below turns into "no upgrade".
                                final int remoteVersion = Integer.parseInt(apk.version);

                                AILog.i(TAG, "hasUpgrade(), nativeVersion : " + nativeVersion);
                                AILog.i(TAG, "hasUpgrade(), remoteVersion : " + remoteVersion);

                                if (remoteVersion == nativeVersion) {
                                    versionEqualsCount++;
                                }

                                if (remoteVersion < nativeVersion) {
                                    isRemoteStNative = true;
                                }
                            }

                        }

                        // Example: remote 5,5 against installed 5,5 gives count 2 == size 2, so
                        // the result is false. Remote 6,5 against 5,5 gives count 1 and none
                        // lower, so the result is true. Remote 6,4 against 5,5 has one lower
                        // entry, so the result is false. Entries skipped for an empty pkgName
                        // never add to the count, so the equality test cannot pass when such
                        // entries are present.
                        if (versionEqualsCount == apkSize || isRemoteStNative) {
                            hasUpgrade = false;
                        } else {
                            hasUpgrade = true;
                        }
                    }
                }

            } catch (JSONException e) {
                AILog.e(TAG, "parseZip JSONException : " + e.toString());
                hasUpgrade = false;
            } catch (NumberFormatException e) {
                AILog.e(TAG, "parseZip NumberFormatException : " + e.toString());
                hasUpgrade = false;
            } catch (Exception e) {
                AILog.e(TAG, "parseZip Exception : " + e.toString());
            }

            // upgradeType is still "" if the JSON failed to parse, so a parse failure also lands
            // here and returns the false set in the catch.
            if ((TextUtils.isEmpty(upgradeType) || TextUtils.equals(upgradeType, "apk")) && !TextUtils.isEmpty(jsonData)) {
                if (hasUpgrade && !TextUtils.isEmpty(jsonData)) {
                    PrefHelper.saveUpdateJson(context, jsonData);
                }
                return hasUpgrade;
            } else if (TextUtils.equals(upgradeType, "patch")) {
                PrefHelper.saveUpdateJson(context, jsonData);
                return true;
            }

        }

        return false;
    }

    /**
     * Double-checked creation: the class monitor is taken only while instance is still null.
     */
    public static UpgradeFileHelper getInstance() {
        if (instance == null) {
            synchronized (UpgradeFileHelper.class) {
                if (instance == null) {
                    instance = new UpgradeFileHelper();
                }
            }
        }

        return instance;
    }

    /**
     * Rejects a null TaskHandle. A new inner listener is built on every call, but a worker that
     * already exists keeps the listener it was created with.
     */
    public synchronized void init(TaskHandle configuration, UpgradeListener callback) {
        if (configuration == null) {
            throw new IllegalArgumentException("UpgradeFileHelper configuration can not be initialized with null");
        }

        this.config = configuration;
        innerListener = new UpgradeCallback();
        this.callback = callback;
    }

    public TaskHandle getConfig() {
        return config;
    }

    /**
     * Listener for upgrade operation process and results.
     */
    private class UpgradeCallback implements UpgradeListener {
        /**
         * Forwards progress before logging. It does nothing at all when init has not supplied a
         * config.
         */
        @Override
        public void onDownloadProgress(String cfgName, String cfgVersion, int percent, long total, long down, long speed) {
            if (config != null) {
                if (callback != null) {
                    callback.onDownloadProgress(cfgName, cfgVersion, percent, total, down, speed);
                }
                if (config.isZipMode()) {
                    AILog.i(TAG, "onProcess cfgVersion : " + cfgVersion + " ; zipName : " + cfgName + " ; percent : " + percent);
                } else if (config.isPatchMode()) {
                    // nothing is logged in patch mode
                } else {
                    AILog.i(TAG, "onProcess appName : " + cfgVersion + " ; percent : " + percent);
                }
            }
        }

        /**
         * The worker failed on the current head. After forwarding the failure, the head is
         * discarded and the next item, if any, is dispatched, so one failed file does not stop the
         * rest of the queue.
         */
        @Override
        public void onFailure(int status, String cfgName, String cfgVersion) {
            if (config != null) {
                if (callback != null) {
                    callback.onFailure(status, cfgName, cfgVersion);
                }
                // Same monitor as download and cancel, so the queue and runnable fields cannot
                // change between the poll, the peek and the release.
                synchronized (config) {
                if (config.isZipMode()) {
                    if (queue != null) {
                        if (null != zipRunnable) {
                            // The worker is marked idle before the next item is transferred to it.
                            // A new item arriving while the worker is idle is dispatched the same
                            // way.
                            zipRunnable.markIdle();
                        }
                        AILog.i(TAG, "mUpgradeRunnable4Zip onDlFileError UpgradeQueue.size : " + queue.size() + " ; status : " + status);
                        if (!queue.isEmpty()) {
                            // Removes the item that just failed; the new head, if any, is the next
                            // one to process.
                            queue.poll();
                        }
                        if (!queue.isEmpty()) {
                            if (queue.peek() instanceof UpgradeRemoteFile) {
                                dispatchZip((UpgradeRemoteFile) queue.peek());
                            } else {
                                AILog.e(TAG, "mQueue.peek() obj4zip not instanceof UpgradeZip !");
                            }
                        }
                        // 释放资源到初始状态
                        releaseIfIdle();
                    }
                } else if (config.isPatchMode()) {
                    if (queue != null) {
                        if (null != patchRunnable) {
                            patchRunnable.markIdle();
                        }
                        AILog.i(TAG, "mDlPatchRunnable onDlFileError UpgradeQueue.size : " + queue.size() + " ; status : " + status);
                        if (!queue.isEmpty()) {
                            queue.poll();
                        }
                        if (!queue.isEmpty()) {
                            if (queue.peek() instanceof UpgradeRemoteFile) {
                                dispatchPatch((UpgradeRemoteFile) queue.peek());
                            } else {
                                AILog.e(TAG, "mQueue.peek() obj4patch not instanceof UpgradePatch !");
                            }
                        }
                        // 释放资源到初始状态
                        releaseIfIdle();
                    }
                }
                }
            }
        }

        /**
         * Only zip mode is handled here; patch completion arrives through onFinishedDetail. The
         * order is mark idle, drop the finished head, dispatch the next head, then release if the
         * queue is now empty.
         */
        @Override
        public void onFinished(boolean isTaskSucc, String fileName, String path) {
            if (callback != null) {
                callback.onFinished(isTaskSucc, fileName, path);
            }

            synchronized (config) {
            if (config.isZipMode()) {
                if (queue != null) {
                    if (null != zipRunnable) {
                        zipRunnable.markIdle();
                    }
                    AILog.i(TAG, "mUpgradeRunnable4Zip onUnzipFinished isUnzipSucc : " + isTaskSucc
                            + " ; UpgradeQueue.size : " + queue.size());
                    if (!queue.isEmpty()) {
                        queue.poll();
                    }
                    if (!queue.isEmpty()) {
                        if (queue.peek() instanceof UpgradeRemoteFile) {
                            dispatchZip((UpgradeRemoteFile) queue.peek());
                        } else {
                            AILog.e(TAG, "mQueue.peek() obj4zip not instanceof UpgradeZip !");
                        }
                    }
                    // 释放资源到初始状态
                    releaseIfIdle();
                    // Only a successful zip run sends the broadcast. It also clears the JSON
                    // stored by saveUpdateJson, so a failed run leaves that JSON in place.
                    if (isTaskSucc) {
                        AILog.d(TAG, "---> sendbroadcast:android.dorbevan.upgrade.mvsystemapp");
                        Intent intent = new Intent();
                        intent.setAction("android.dorbevan.upgrade.mvsystemapp");
                        LauncherApplication.getInstance().sendBroadcast(intent);

                        PrefHelper.clearUpdateJson(LauncherApplication.getInstance());
                    }
                }
            }
            }
        }

        /**
         * Patch-mode counterpart of onFinished. In zip mode the event is only forwarded to the
         * caller's listener.
         */
        @Override
        public void onFinishedDetail(boolean isTaskSucc, String fileName, String path, String version, String description) {
            if (config != null) {
                if (callback != null) {
                    callback.onFinishedDetail(isTaskSucc, fileName, path, version, description);
                }

                synchronized (config) {
                if (config.isZipMode()) {
                    // nothing to do in zip mode
                } else if (config.isPatchMode()) {
                    if (queue != null) {
                        if (null != patchRunnable) {
                            patchRunnable.markIdle();
                        }
                        AILog.i(TAG, "mDlPatchRunnable onPatchFinished isPatchSucc : " + isTaskSucc
                                + " ; UpgradeQueue.size : " + queue.size());
                        if (!queue.isEmpty()) {
                            queue.poll();
                        }
                        if (!queue.isEmpty()) {
                            if (queue.peek() instanceof UpgradeRemoteFile) {
                                dispatchPatch((UpgradeRemoteFile) queue.peek());
                            } else {
                                AILog.e(TAG, "mQueue.peek() obj4patch not instanceof UpgradeZip !");
                            }
                        }
                        // 释放资源到初始状态
                        releaseIfIdle();
                        // The same broadcast action and JSON clearing as the zip path, triggered
                        // only when the patch succeeded.
                        if (isTaskSucc) {
                            Intent intent = new Intent();
                            intent.setAction("android.dorbevan.upgrade.mvsystemapp");
                            LauncherApplication.getInstance().sendBroadcast(intent);
                            PrefHelper.clearUpdateJson(LauncherApplication.getInstance());
                        }
                    }
                }
                }
            }
        }
    }

    /**
     * Reads the installed versionCode through the application's PackageManager. A package that is
     * not installed logs NameNotFoundException and yields 0. Because the finally block returns,
     * any exception from the try is discarded in favour of that value.
     */
    private static int getPkgVersion(String pkgName) {
        if (TextUtils.isEmpty(pkgName)) {
            throw new IllegalArgumentException("packageName must not be null...");
        }

        int versionCode = 0;

        try {
            versionCode = LauncherApplication.getInstance().getPackageManager().getPackageInfo(pkgName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            AILog.e(TAG, "getPkgVersion NameNotFoundException : " + e.toString());
        } finally {
            AILog.d(TAG, "getPkgVersionInt(), pkgName:" + pkgName + ", versionCode:" + versionCode);
            // any other failure is swallowed and reported as version 0
            return versionCode;
        }
    }

    /**
     * Appends to the shared queue field rather than a fresh queue, creating it first if needed.
     * Empty JSON returns the queue unchanged and does not touch the mode. The JSON is saved before
     * it is parsed, so even an unparsable document is stored.
     */
    private UpgradeQueue parse(Context context, String model, String jsonData) {
        if (queue == null) {
            queue = new UpgradeQueue();
        }

        if (queue == null) {
            throw new IllegalArgumentException("parseZip create mQueue failed.");
        } else {
            if (TextUtils.isEmpty(jsonData)) {
                return queue;
            }

            PrefHelper.saveUpdateJson(context, jsonData);

            final UpgradeRemoteFile upgradeRemoteFile = new UpgradeRemoteFile();
            boolean isNeedDL = true;

            String upgradeType = "";
            try {
                JSONObject rootObject = new JSONObject(jsonData);
                upgradeRemoteFile.dlFileName = rootObject.optString("updateZipName");
                upgradeRemoteFile.cfgVersion = rootObject.optString("version");
                upgradeRemoteFile.dlFileSize = rootObject.optLong("size");
                upgradeRemoteFile.nativeFileMd5 = rootObject.optString("oldZipMD5");
                upgradeRemoteFile.patchFinishFileMd5 = rootObject.optString("newZipMD5");
                upgradeRemoteFile.dlFileMd5 = rootObject.optString("md5");

                upgradeType = rootObject.optString("upgradeType");

                upgradeRemoteFile.dlUrl = rootObject.optString("url");
                StringBuffer downURL = new StringBuffer();
                if (TextUtils.isEmpty(upgradeRemoteFile.dlUrl)) {
                    downURL.append("http://update.example/service/update_apks/update?apkname=");
                } else {
                    downURL.append(upgradeRemoteFile.dlUrl).append("?apkname=");
                }
                downURL.append(upgradeRemoteFile.dlFileName).append(model);
                upgradeRemoteFile.dlUrl = downURL.toString();


                if ((TextUtils.isEmpty(upgradeType) || TextUtils.equals(upgradeType, "apk"))) {
                    AILog.e(TAG, "TextUtils.equals upgradeType, zip start...");
                    // 判断本地是否有该版本的同名升级文件，若有则删除至只剩一个
                    String absoluteFileName = "";
                    // The last path segment is kept only if it contains ".zip". For example,
                    // "a/b/full.zip" gives "full.zip", while "a/b/" or "a/readme" gives "" and no
                    // pruning is done.
                    if (upgradeRemoteFile.dlFileName.contains("/")) {
                        String[] splitZipName = upgradeRemoteFile.dlFileName.split("/");
                        if (null != splitZipName && splitZipName.length >= 1 && !TextUtils.isEmpty(splitZipName[splitZipName.length - 1])
                                && splitZipName[splitZipName.length - 1].contains(".zip")) {
                            absoluteFileName = splitZipName[splitZipName.length - 1];
                        }
                    } else if (!TextUtils.isEmpty(upgradeRemoteFile.dlFileName) && upgradeRemoteFile.dlFileName.contains(".zip")) {
                        absoluteFileName = upgradeRemoteFile.dlFileName;
                    }

                    if (!TextUtils.isEmpty(absoluteFileName)) {
                        File file = new File("/sdcard/carrobotUpgrade/app/" + absoluteFileName);
                        AILog.d(TAG, "support directional upgrade file : " + file);

                        // Passes the absolute path when the file is already downloaded, so that
                        // zip survives the pruning. Otherwise it passes the bare name, which never
                        // equals an absolute path, so every non-empty zip in the directory is
                        // deleted.
                        boolean delZipFileRlt = deleteOldZips("/sdcard/carrobotUpgrade/app/", file.exists() ? file.getAbsolutePath() : absoluteFileName);
                        AILog.d(TAG, "support directional delZipFileRlt : " + delZipFileRlt);
                    }

                    // apk upgrade
                    JSONArray array = rootObject.optJSONArray("apks");
                    if (array != null && array.length() > 0) {
                        int apkSize = array.length();
                        int versionEqualsCount = 0;
                        boolean isRemoteStNative = false;
                        for (int j = 0; j < apkSize; j++) {
                            UpgradeApk apk = parseApk(context, model, array.optJSONObject(j));
                            if (apk != null && !TextUtils.isEmpty(apk.pkgName)) {
                                final int nativeVersion = getPkgVersion(apk.pkgName);
                                final int remoteVersion = Integer.parseInt(apk.version);

                                AILog.i(TAG, "parse(), nativeVersion : " + nativeVersion);
                                AILog.i(TAG, "parse(), remoteVersion : " + remoteVersion);

                                if (remoteVersion == nativeVersion) {
                                    versionEqualsCount++;
                                }

                                if (remoteVersion < nativeVersion) {
                                    isRemoteStNative = true;
                                }
                                // Only entries with a non-empty md5 are recorded, keyed by the
                                // prefix-stripped appName from parseApk.
                                if (upgradeRemoteFile != null && upgradeRemoteFile.apkFiles != null
                                        && !TextUtils.isEmpty(apk.md5)) {
                                    upgradeRemoteFile.apkFiles.put(apk.appName, apk);
                                }
                            }

                        }

                        AILog.i(TAG, "isRemoteStNative : " + isRemoteStNative);
                        // The same rule as hasUpgrade: no download if every entry's version
                        // matches the installed one, or if any entry is older than the installed
                        // one.
                        if (versionEqualsCount == apkSize || isRemoteStNative) {
                            isNeedDL = false;
                        } else {
                            isNeedDL = true;
                        }

                        AILog.i(TAG, "===============================================================");
                        AILog.i(TAG, "parseZip noNeedDlCount : " + versionEqualsCount);
                        AILog.i(TAG, "parseZip count : " + apkSize);
                        AILog.i(TAG, "===============================================================");
                    }

                }
            } catch (JSONException e) {
                AILog.e(TAG, "parseZip JSONException : " + e.toString());
                // Malformed JSON or a non-numeric version leaves isNeedDL false, so nothing is
                // queued. The mode is still set to zip below.
                isNeedDL = false;
            } catch (NumberFormatException e) {
                AILog.e(TAG, "parseZip NumberFormatException : " + e.toString());
                isNeedDL = false;
            } catch (Exception e) {
                AILog.e(TAG, "parseZip Exception : " + e.toString());
            }

            // Mode is chosen only from upgradeType. Any other type queues nothing and leaves the
            // previous mode in place.
            if ((TextUtils.isEmpty(upgradeType) || TextUtils.equals(upgradeType, "apk"))) {
                if (config != null) {
                    config.setMode(TaskHandle.Mode_ZIP);
                }
                AILog.i(TAG, "parseZip isNeedDL : " + isNeedDL);
                if (isNeedDL && queue != null) {
                    queue.add(upgradeRemoteFile);
                }
            } else if (TextUtils.equals(upgradeType, "patch")) {
                if (config != null) {
                    config.setMode(TaskHandle.Mode_PATCH);
                }
                if (queue != null) {
                    queue.add(upgradeRemoteFile);
                }
            }

            AILog.i(TAG, "mQueue : " + queue);

            return queue;
        }
    }

    /**
     * Always returns a new UpgradeApk; for a null object its fields stay at their defaults.
     * Example: appname "nav.dorbevan" with model "M1" becomes appName "nav" and url
     * "...update?apkname=nav.dorbevanM1". The ".dorbevan" marker is stripped from the name and
     * re-added in the URL.
     */
    private static UpgradeApk parseApk(Context context, String model, JSONObject object) {
        final UpgradeApk upgradeApk = new UpgradeApk();
        if (object != null) {
            upgradeApk.pkgName = object.optString("pkgname");
            upgradeApk.appName = object.optString("appname");
            upgradeApk.version = object.optString("version");
            upgradeApk.md5 = object.optString("md5");
            upgradeApk.size = object.optLong("size");

            if (upgradeApk.appName.contains(".dorbevan")) {
                upgradeApk.appName = upgradeApk.appName.replace(".dorbevan", "");
            }
            StringBuffer downURL = new StringBuffer();
            downURL.append("http://update.example/service/update_apks/update?apkname=").
                    append(upgradeApk.appName).
                    append(".dorbevan").append(model);
            upgradeApk.url = downURL.toString();
        }

        return upgradeApk;
    }

    private boolean fileExists(final String dirPath) {
        final File file = new File(dirPath);
        return file.exists();
    }

    /**
     * Each gate only logs and returns: missing config, a disabled config, empty JSON, no /sdcard
     * directory, or no network. Everything after the gates runs under the config lock, shared with
     * the callbacks and cancel.
     */
    public void download(final Context context, final String model, final String jsonData) {
        if (config == null) {
            AILog.i(TAG, "download configuration == null");
        } else {
            synchronized (config) {
                if (!config.isEnabled()) {
                    AILog.i(TAG, "UpgradeFileHelperConfig Downloadable : " +
                            config.isEnabled() +
                            " ; return.\n");
                } else {
                    if (TextUtils.isEmpty(jsonData)) {
                        AILog.i(TAG, "download jsonData is null , no need download ; return !\n");
                        return;
                    }
                    // 获取SD卡是否存在
                    boolean sdCardIsExsit = fileExists("/sdcard");
                    AILog.i(TAG, "download sdCardIsExsit : " + sdCardIsExsit);
                    if (!sdCardIsExsit) {
                        return;
                    }
                    // 获取网络是否可用
                    boolean isNetAvaiable = NetUtil.isNetworkAvailable(context);

                    if (!isNetAvaiable) {
                        AILog.i(TAG, "download Network is not avaiable...");
                    } else {
                        AILog.i(TAG, "download jsonData : " + jsonData);

                        // parse also switches config to zip or patch mode, and the mode tests
                        // below depend on that.
                        UpgradeQueue queue = parse(context, model, jsonData);
                        if (null != queue) {
                            AILog.i(TAG, "download  queue : " + queue.size());
                        }
                        AILog.i(TAG, "configuration.dlMode : " + config.getMode());
                        if (config.isZipMode()) {
                            // With a worker already present, the item parse appended is left in
                            // the shared queue. The callbacks dispatch the next head after each
                            // completion.
                            if (null != zipRunnable) {
                                AILog.i(TAG, "mUpgradeRunnable4Zip is running ; return !\n");
                            } else {
                                downloadZip(queue);
                            }
                        } else if (config.isPatchMode()) {
                            if (null != patchRunnable) {
                                AILog.i(TAG, "mDlPatchRunnable is running ; return !\n");
                            } else {
                                downloadPatch(queue);
                            }
                        }
                    }

                }
            }
        }
    }

    /**
     * 增量升级
     */
    private void downloadPatch(UpgradeQueue queue) {
        // A null or empty queue starts nothing. Otherwise the worker is created and submitted
        // once, and the queue head is transferred to it without being removed.
        if (null == queue) {
            AILog.i(TAG, "null == queue ; return ! \n");
        } else if (null != queue && queue.size() == 0) {
            AILog.i(TAG, "queue.size() == 0 ; return ! \n");
        } else {
            this.queue = queue;
            AILog.i(TAG, "downloadPatch UpgradeQueue.size : " + this.queue.size());

            if (null == patchRunnable) {
                // TaskFactory is expected to build a PatchRunnable for a config in patch mode;
                // this cast relies on parse having set that mode.
                patchRunnable = (PatchRunnable) TaskFactory.createTask(config, innerListener);

                ThreadPoolManager.getInstance().addAsyncTask(patchRunnable);
            }

            // 下载队列的第一个元素
            dispatchPatch((UpgradeRemoteFile) this.queue.peek());
        }
    }

    /**
     * Does nothing when no patch worker exists, for example after cancel.
     */
    private void dispatchPatch(UpgradeRemoteFile upgrade) {
        AILog.i(TAG, "downPeek4Patch zip : " + upgrade);
        if (null != patchRunnable) {
            patchRunnable.transfer(upgrade);
        }
    }

    /**
     * 全量升级
     */
    private void downloadZip(UpgradeQueue queue) {
        // Zip-mode twin of downloadPatch: the worker is created only if absent, submitted to the
        // thread pool, and then given the head of the queue.
        if (null == queue) {
            AILog.i(TAG, "null == queue ; return ! \n");
        } else if (null != queue && queue.size() == 0) {
            AILog.i(TAG, "queue.size() == 0 ; return ! \n");
        } else {
            this.queue = queue;
            AILog.i(TAG, "downloadZip UpgradeQueue.size : " + this.queue.size());

            if (null == zipRunnable) {
                zipRunnable = (ZipRunnable) TaskFactory.createTask(config, innerListener);

                AILog.i(TAG, "downloadZip mUpgradeRunnable4Zip : " + zipRunnable);
                ThreadPoolManager.getInstance().addAsyncTask(zipRunnable);
            }

            // 下载队列的第一个元素
            dispatchZip((UpgradeRemoteFile) this.queue.peek());
        }
    }

    /**
     * Does nothing when no zip worker exists.
     */
    private void dispatchZip(UpgradeRemoteFile upgrade) {
        AILog.i(TAG, "downPeek4Zip zip : " + upgrade);
        AILog.i(TAG, "downPeek4Zip mUpgradeRunnable4Zip : " + zipRunnable);
        if (null != zipRunnable) {
            zipRunnable.transfer(upgrade);
        }
    }

    /**
     * Only the worker matching the current mode is stopped and dropped. The queue is emptied and
     * dropped in either mode, so the next download rebuilds it through parse.
     */
    public void cancel() {
        if (config != null) {
            synchronized (config) {
                if (config.isZipMode()) {
                    if (null != zipRunnable) {
                        zipRunnable.stop();
                        zipRunnable = null;
                    }
                } else if (config.isPatchMode()) {
                    if (null != patchRunnable) {
                        patchRunnable.stop();
                        patchRunnable = null;
                    }
                }

                if (null != queue) {
                    queue.clear();
                    queue = null;
                }
            }
        }
    }

    /**
     * Called from the callbacks while they hold the config lock. It acts only when the queue
     * exists and is empty.
     */
    private void releaseIfIdle() {
        if (queue != null && queue.isEmpty()) {
            queue.clear();
            queue = null;
            AILog.i(TAG, "release mQueue.clear()");
            // The worker is stopped and dropped only when isLockFair() is false. Otherwise it is
            // kept, and the next download sees it as running and dispatches to it.
            if (config != null) {
                if (config.isZipMode()) {
                    // 释放资源
                    if ((null != zipRunnable) && (!zipRunnable.isLockFair())) {
                        AILog.i(TAG, "release mUpgradeRunnable4Zip.isUnZipLockFair() : " + zipRunnable.isLockFair());
                        zipRunnable.stop();
                        zipRunnable = null;
                    }
                } else if (config.isPatchMode()) {
                    // 释放资源
                    if ((null != patchRunnable) && (!patchRunnable.isLockFair())) {
                        AILog.i(TAG, "release mDlPatchRunnable.isUnZipLockFair() : " + patchRunnable.isLockFair());
                        patchRunnable.stop();
                        patchRunnable = null;
                    }
                }
            }
        } else {
            AILog.i(TAG, "release return");
        }
    }

    /**
     * 获取本地已存在的文件
     *
     * @return 磁盘中的文件
     */
    public static synchronized String getNativeUpFilePath() {
        // Returns the bare file name (not a path) of the only non-empty zip in the upgrade
        // directory. Zero or several such zips give null, as does a name that does not end with
        // ".zip". Being static synchronized, it shares the class monitor with listZipFiles and
        // getInstance.
        String filename = null;

        try {
            Vector<String> subFile = listZipFiles("/sdcard/carrobotUpgrade/app/");

            int zipSize = subFile.size();
            // Example: one non-empty "full.zip" gives "full.zip"; both "a.zip" and "b.zip" give
            // null, since it cannot tell which one is current.
            if (null == subFile || zipSize == 0) {
                AILog.i(TAG, "getNativeUpFilePath robin...zipSize : " + zipSize);
            } else if (zipSize > 1) {
                AILog.i(TAG, "getNativeUpFilePath robin...subFile.length > 1 : " + zipSize);
            } else {
                AILog.i(TAG, "getNativeUpFilePath step1 : " + zipSize);
                if (zipSize == 1 && !TextUtils.isEmpty(subFile.get(0))) {
                    File file = new File(subFile.get(0));
                    if (!file.isDirectory()) {
                        filename = file.getName();
                        AILog.i(TAG, "getNativeUpFilePath step2 : " + filename);
                        // The suffix test is case-insensitive and ignores surrounding spaces,
                        // matching the filter in listZipFiles.
                        if (filename.trim().toLowerCase().endsWith(".zip")) {
                            AILog.i(TAG, "getNativeUpFilePath step3 filename : " + filename);
                            return filename;
                        }
                        filename = null;
                    }
                }
            }
        } catch (Exception e) {
            AILog.e(TAG, "getNativeUpFilePath : " + e.toString());
        }

        return filename;
    }

    /**
     * 删除该文件夹下的无关zip文件
     */
    private synchronized boolean deleteOldZips(String installPath, String existFileName) {
        // Returns false for an empty directory path or an empty name to keep, and for a directory
        // that has no entries or cannot be listed.
        if (TextUtils.isEmpty(installPath) || TextUtils.isEmpty(existFileName)) return false;

        String filename = "";

        File zipFile = new File(installPath);
        File[] subFile = zipFile.listFiles();

        if (zipFile == null || subFile == null || subFile.length == 0) {
            return false;
        }

        int iFileLength = subFile.length;
        for (int i = 0; i < iFileLength; i++) {
            // 判断是否为文件夹
            if (!subFile[i].isDirectory()) {
                filename = subFile[i].getName();
                // Directories, non-zip files and zero-length zips are left alone; only non-empty
                // zips can be deleted.
                if (!TextUtils.isEmpty(filename) && filename.trim().toLowerCase().endsWith(".zip") && subFile[i].length() != 0) {
                    AILog.i(TAG, "delZipFile filename : " + filename);
                    AILog.i(TAG, "delZipFile existFileName : " + existFileName);
                    AILog.i(TAG, "delZipFile subFile[iFileLength].getAbsolutePath() : " + subFile[i].getAbsolutePath());
                    // Comparison is by absolute path, so only a full path can match and be kept.
                    // Example: keeping "/sdcard/carrobotUpgrade/app/full.zip" among full.zip and
                    // old.zip deletes only old.zip.
                    if (!TextUtils.equals(subFile[i].getAbsolutePath(), existFileName)) {
                        boolean rlt = subFile[i].delete();
                        AILog.i(TAG, "delZipFile path : " + subFile[i].getAbsolutePath() + " , rlt : " + rlt);
                    }
                }
            }
        }

        // Returns false in every case; the outcome of each individual delete is only logged.
        return false;
    }

    /**
     * 获取文件夹下非空zip文件的文件名
     *
     * @param dirName zip文件夹
     * @return zip文件名列表
     */
    private static synchronized Vector<String> listZipFiles(String dirName) {
        // Collects the names of non-empty files ending in ".zip", case-insensitively, with
        // duplicates removed. It never returns null, so callers receive an empty Vector on any
        // failure.
        Vector<String> zipFileList = new Vector<String>();

        if (TextUtils.isEmpty(dirName)) {
            return zipFileList;
        }

        File zipFile = new File(dirName);
        File[] subFile = zipFile.listFiles();

        // File.listFiles returns null when the path is not a directory or cannot be read, which is
        // handled the same as an empty directory.
        if (zipFile == null || subFile == null || subFile.length == 0) {
            return zipFileList;
        }

        int iFileLength = subFile.length;
        String filename = "";

        for (int i = 0; i < iFileLength; i++) {
            // 判断是否为文件夹
            if (!subFile[i].isDirectory()) {
                filename = subFile[i].getName();
                // Zero-length zips are excluded, so a file whose download created it but wrote
                // nothing does not count as a local upgrade file.
                if (filename.trim().toLowerCase().endsWith(".zip") && !zipFileList.contains(filename) && subFile[i].length() != 0) {
                    AILog.i(TAG, "GetZipFileSize file.length() : " + subFile[i].length());
                    zipFileList.add(filename);
                }
            }
        }

        return zipFileList;
    }
}
