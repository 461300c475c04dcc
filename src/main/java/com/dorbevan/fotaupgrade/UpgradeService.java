/*
 * Background service that, after each start command, asks an update server whether a newer build
 * of one installed app exists, then either downloads it or announces it. The start intent supplies
 * the server url and params, which are kept on the UpgradeManager. A delayed StartupTask resets
 * flags and runs the check on a pool thread. An incoming ACTION_UPDATE broadcast starts the
 * download. DownloadListener turns download progress and completion into outgoing broadcasts, and
 * NetworkListener pauses and resumes the transfer. The shared upgrading flag stops doUpgrade from
 * starting a second download while one is under way.
 */
package com.dorbevan.fotaupgrade;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.aibase.common.AITimer;
import com.dorbevan.aibase.common.ThreadPoolManager;
import com.dorbevan.aibase.phone.DeviceUtil;
import com.dorbevan.fotaupgrade.app.UpgradeChecker;
import com.dorbevan.fotaupgrade.app.UpgradeListener;
import com.dorbevan.fotaupgrade.app.UpgradeManager;
import com.dorbevan.util.NetworkObserver;

import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpgradeService extends Service {
    private static final String TAG = StartupTask.class.getName();

    /**
     * Outcome of the last update check, kept in state; of these values only ST_HAS_UPDATE leads to
     * a broadcast.
     */
    public enum HasUpdate {
        ST_NONE,
        ST_NO_UPDATE,
        ST_HAS_UPDATE,
        ST_UPDATE_DOWNLOADING,
        ST_UPDATE_DOWNLOADED,
        ST_PAUSED,
        ST_MAX
    }

    private Context context;
    private ActionReceiver receiver;
    private HasUpdate state;
    private UpgradeManager upgrader;
    /**
     * True from doUpgrade until the listener reports finish or failure. NetworkListener also reads
     * it to decide whether to resume after a reconnect.
     */
    private boolean upgrading;
    /**
     * Set on the first progress callback so that the start broadcast goes out once per download;
     * it is cleared on finish.
     */
    private boolean downloading;
    private NetworkObserver networkMonitor;
    /**
     * Type from the last has-update broadcast, passed back to doUpgrade when ACTION_UPDATE
     * arrives. It stays at the default 0 until then, which is the only type doUpgrade acts on.
     */
    private int hasUpdateType;

    /**
     * Runs once per start command after the delay. init must come first so the flags are reset and
     * the network receiver is registered before the check can start a download.
     */
    private class StartupTask extends TimerTask {
        @Override
        public void run() {
            init();

            // do check task
            checkAppNewVersion(upgrader.getUrl(), upgrader.getParams());
        }
    }

    /**
     * Actions other than ACTION_UPDATE are ignored. ACTION_UPDATE asks for the download of the
     * update announced earlier.
     */
    private class ActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            AILog.d("UpgradeService", "onReceive(), action:" + intent.getAction());
            if (TextUtils.equals(action, "com.dorbevan.fotaupgrade.ACTION_UPDATE")) {
                doUpgrade(hasUpdateType);
            }
        }
    }

    /**
     * Maps callbacks from the download helper to outgoing broadcasts. It clears upgrading when a
     * download ends, so a later ACTION_UPDATE can start a new one.
     */
    private class DownloadListener implements UpgradeListener {
        @Override
        public void onDownloadProgress(String fileName, String version, int percent, long total, long downloaded, long speed) {
            AILog.d("UpgradeService", "onProcess(), pkgName:" + fileName + ", percent:" + percent + ", downloaded_size:" + downloaded + ", pkg_size:" + speed);
            // Only the first progress report of a download sends the start broadcast; later
            // reports send only size and percent.
            if (!downloading) {
                downloading = true;
                broadcastDownloadState(0, true, null);
            }
            broadcastDownloadedSize(downloaded, percent);
        }

        @Override
        public void onFinished(boolean result, String fileName, String path) {
            AILog.d("UpgradeService", "onUnzipFinished(), isDownLoading:" + downloading);
            downloading = false;
            upgrading = false;
            // The finish broadcast carries the reported path, which broadcastDownloadState adds
            // only when it is non-empty.
            broadcastDownloadState(0, false, path);
        }

        @Override
        public void onFailure(int errorCode, String fileName, String version) {
            AILog.d("UpgradeService", "onDlFileError()");
            // A failure clears upgrading but sends no broadcast and leaves downloading set, so the
            // next progress report does not repeat the start broadcast.
            upgrading = false;
        }

        @Override
        public void onFinishedDetail(boolean result, String fileName, String path, String version, String description) {
            AILog.d("UpgradeService", "onPatchFinished(), isDownLoading:" + downloading);
            downloading = false;
            upgrading = false;
            // Same end-of-download handling as onFinished, but with a null path, so this finish
            // broadcast has no apk extra.
            broadcastDownloadState(0, false, null);
        }
    }

    private class NetworkListener implements NetworkObserver.NetworkStateListener {
        @Override
        public void onStateChanged(boolean enable) {
            AILog.d("UpgradeService", "networkAvailable(), enable:" + enable + ", isUpgrading:" + upgrading);
            // Losing the network cancels the transfer while upgrading stays true. That is what
            // lets the reconnect branch resume with the stored params.
            if (enable) {
                if (upgrading) {
                    upgrader.startUpgrade(context, upgrader.getParams());
                }
            } else {
                upgrader.stopUpgrade();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AILog.i("UpgradeService", "onCreate()");

        this.context = this;

        // register listener
        IntentFilter filter = new IntentFilter();
        receiver = new ActionReceiver();
        filter.addAction("com.dorbevan.fotaupgrade.ACTION_BIND");
        filter.addAction("com.dorbevan.fotaupgrade.ACTION_UPDATE");
        // Registered here and unregistered in onDestroy; the two calls must stay paired.
        this.registerReceiver(receiver, filter);

        upgrader = new UpgradeManager();
        // The listener must be set before any download, because setListener also initialises the
        // download helper with it.
        upgrader.setListener(new DownloadListener());

        // network monitor
        networkMonitor = new NetworkObserver(this, new NetworkListener());
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // With START_STICKY the system may restart the service with a null intent, and in that
        // case no check is scheduled.
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            String appUpgradeParams = null;
            String appUpgradeUrl = null;
            if (bundle != null) {
                // 获取 params
                appUpgradeParams = bundle.getString("com.dorbevan.fotaupgrade.PARAM_BIND_SERVER_PARAMS");

                // 获取 url
                appUpgradeUrl = bundle.getString("com.dorbevan.fotaupgrade.PARAM_BIND_SERVER_URL");
            }

            AILog.i("UpgradeService", "onStartCommand(), Received start id " + startId + ": " + intent + ", appUpgradeParams:" + appUpgradeParams);
            // Missing extras set url and params to null, which makes the later check skip the
            // server request.
            upgrader.setUrl(appUpgradeUrl);
            upgrader.setParams(appUpgradeParams);

            StartupTask task = new StartupTask();
            // Each start command schedules its own check 5000 ms later under the TAG key.
            AITimer.getInstance().startTimer(task, TAG, 5000L);
        }

        // If we get killed, after returning from here, restart
        return START_STICKY;
    }

    private void init() {
        // init common data
        AILog.d("UpgradeService", "init()");

        // Resetting upgrading here lets a fresh check start a download even if an earlier one
        // never reported an end.
        state = HasUpdate.ST_NONE;
        upgrading = false;

        // register receiver
        networkMonitor.registerReceiver();
    }

    // 绑定服务相关实现
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AILog.i("UpgradeService", "[DebugService] onDestroy()");

        // unregisgter listener
        this.unregisterReceiver(receiver);

        // Pairs with the registerReceiver call in init.
        networkMonitor.unregisterReceiver();
    }

    /**
     * Builds the request body with the version code and name of each app in the fixed list. An app
     * that is not installed is left out, so with none installed the result is {"apps":[]}. On a
     * JSON error the root built so far is returned.
     */
    private String buildAppsJson() {
        String[] apps = {"com.dorbevan.carrobot"};
        JSONObject root = new JSONObject();
        try {
            JSONArray appsList = new JSONArray();
            for (String pkgName : apps) {
                PackageInfo pi = DeviceUtil.getInstalledAppInfo(UpgradeService.this, pkgName);
                if (pi != null) {
                    JSONObject app = new JSONObject();
                    app.put("pkg", pkgName);
                    app.put("vcode", pi.versionCode);
                    app.put("vname", pi.versionName);
                    appsList.put(app);
                }
            }

            root.put("apps", appsList);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return root.toString();
    }

    /**
     * The work runs on the thread pool rather than the caller's thread. Nothing happens when url
     * or params is empty, so a start without extras sends no request and no broadcast.
     */
    private void checkAppNewVersion(final String url, final String params) {
        ThreadPoolManager.getInstance().addAsyncTask(new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(params)) {

                    String updateInfoJson = UpgradeChecker.fetchUpdateInfo(context, url, params, buildAppsJson());
                    AILog.d("UpgradeService", "checkAppNewVersion(), updateInfoJson:" + updateInfoJson);

                    boolean hasUpdate = UpgradeManager.isPackageReady(context, upgrader.getParams(), updateInfoJson);
                    String description = UpgradeManager.getDescription(context);
                    int size = UpgradeManager.getSize(context);
                    if (hasUpdate) {
                        // A found update whose file already exists on storage goes straight to
                        // doUpgrade. Otherwise listeners are told it is available and must send
                        // ACTION_UPDATE to start it.
                        boolean isDownloadComplete = UpgradeManager.isDownloadComplete(UpgradeManager.getUpgradeType(context), UpgradeManager.getZipName(context));
                        if (isDownloadComplete) {
                            AILog.d("UpgradeService", "continue to download...");
                            doUpgrade(0);
                        } else {
                            checkAndNotifyUpdate(0, HasUpdate.ST_HAS_UPDATE, description, size);
                        }
                    } else {
                        // No update only records the state; nothing is broadcast.
                        checkAndNotifyUpdate(0, HasUpdate.ST_NO_UPDATE, description, size);
                    }
                }
            }
        });
    }

    private void doUpgrade(int type) {
        AILog.i("UpgradeService", "--->doUpgrade(), type:" + type + ", isUpgrading:" + upgrading);

        // Stops a second request, from the receiver or a repeated check, while a download is
        // running.
        if (!upgrading) {
            upgrading = true;
            if (type == 0) {
                upgrader.doUpgrade(this, upgrader.getParams());
            }
        }
    }

    private void broadcastHasUpdate(int updateType, String packageName, long size) {
        AILog.d("UpgradeService", "broadcastHasUpdate(), type:" + updateType);

        // Remembered so that ActionReceiver can pass the same type back to doUpgrade.
        hasUpdateType = updateType;
        Intent intent = new Intent("com.dorbevan.fotaupgrade.OUT_ACTION_HAS_UPDATE");
        intent.putExtra("com.dorbevan.fotaupgrade.OUT_PARAM_HAS_UPDATE_TYPE", updateType);
        intent.putExtra("com.dorbevan.fotaupgrade.OUT_PARAM_PACKAGE_NAME", packageName);
        intent.putExtra("com.dorbevan.fotaupgrade.OUT_PARAM_PACKAGE_SIZE", size);
        this.sendBroadcast(intent);
    }

    private void broadcastDownloadedSize(long downloadedSize, int percent) {
        AILog.d("UpgradeService", "broadcastDownloadedSize(), size:" + downloadedSize + ", percent:" + percent);

        Intent intent = new Intent("com.dorbevan.fotaupgrade.OUT_ACTION_DOWNLOAD");
        intent.putExtra("com.dorbevan.fotaupgrade.OUT_PARAM_DOWNLOADED_SIZE", downloadedSize);
        // A negative percent leaves the percent extra out, and only the size is sent.
        if (percent >= 0) {
            intent.putExtra("com.dorbevan.fotaupgrade.OUT_PARAM_DOWNLOADED_PERCENT", percent);
        }

        this.sendBroadcast(intent);
    }

    private void broadcastDownloadState(int updateType, boolean isStart, String apkPath) {
        AILog.d("UpgradeService", "broadcastDownloadState(), start:" + isStart);

        Intent intent = new Intent("com.dorbevan.fotaupgrade.OUT_ACTION_DOWNLOAD");
        intent.putExtra("com.dorbevan.fotaupgrade.OUT_PARAM_HAS_UPDATE_TYPE", updateType);
        // Start and finish share one action and are told apart by the OUT_PARAM_START value. The
        // apk path is only ever added to a finish broadcast.
        if (isStart) {
            intent.putExtra("com.dorbevan.fotaupgrade.OUT_PARAM_START", "com.dorbevan.fotaupgrade.start");
        } else {
            if (!TextUtils.isEmpty(apkPath)) {
                intent.putExtra("com.dorbevan.fotaupgrade.apk", apkPath);
            }
            intent.putExtra("com.dorbevan.fotaupgrade.OUT_PARAM_START", "com.dorbevan.fotaupgrade.finish");
        }
        this.sendBroadcast(intent);
    }

    /**
     * Synchronized because it is called from pool threads. Only type 0 changes state, and of those
     * calls only ST_HAS_UPDATE is broadcast.
     */
    private synchronized void checkAndNotifyUpdate(int type, HasUpdate newState, String pkgName, long pkgSize) {
        if (type == 0) {
            AILog.d("UpgradeService", " ---> checkAndNotifyUpdate(), APP_UPGRADE_TYPE, state:" + newState + ", pkgName:" + pkgName + ", pkgSize:" + pkgSize);

            state = newState;
            if (state == HasUpdate.ST_HAS_UPDATE) {
                broadcastHasUpdate(type, pkgName, pkgSize);
            }
        }
    }

}
