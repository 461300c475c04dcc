/*
 * Wraps the map SDK's OfflineMapManager in a process-wide singleton that downloads offline maps
 * one queue entry at a time, keeping the queue of province names in preferences so it survives
 * restarts. addDownloadProvince only queues a name; continueDownload, handleNetworkState and
 * removeDownloadProvince start the head entry, and the SDK's onDownload callbacks then move it
 * forward. When a city reaches state 4 or fails, handleCityRemoved either starts the province's
 * next unfinished city or drops the province, which starts the next entry. No download starts
 * until onVerifyComplete sets offlineMapValid. Wi-Fi resumes the queue, a WAP_CONNECT network
 * stops it, and results are passed on to the registered listeners, some of them after a delay on
 * the main-thread handler.
 */
package com.dorbevan.carrobot.offlinemap;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.amap.api.maps.AMapException;
import com.amap.api.maps.MapsInitializer;
import com.amap.api.maps.offlinemap.OfflineMapCity;
import com.amap.api.maps.offlinemap.OfflineMapManager;
import com.amap.api.maps.offlinemap.OfflineMapProvince;
import com.carrobot.android.socketconnect.storage.StorageManager;
import com.dorbevan.aibase.common.AILog;
import com.dorbevan.aibase.common.logger.LogLevel;
import com.dorbevan.ailbs.util.RegionCodes;
import com.dorbevan.carrobot.LauncherApplication;
import com.dorbevan.carrobot.R;
import com.dorbevan.carrobot.bean.CarStatus;
import com.dorbevan.carrobot.event.ActiveEvent;
import com.dorbevan.carrobot.model.StatusModel;
import com.dorbevan.carrobot.monitor.TopicFilter;
import com.dorbevan.carrobot.monitor.UpdateListener;
import com.dorbevan.util.NetUtil;
import com.dorbevan.util.PrefHelper;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Serves as the SDK's load listener and download listener, and as a StatusModel listener for
 * network changes, so all SDK callbacks and network updates arrive at this one instance.
 */
public class OfflineMapManager2 implements OfflineMapManager.OfflineLoadedListener,
        OfflineMapManager.OfflineMapDownloadListener, UpdateListener {

    /**
     * Reach this through getOfflineMapManager, which rebuilds it after destroy has set it to null.
     */
    private OfflineMapManager offlineMapManager;
    private boolean initialized = false;
    /**
     * Set only by onVerifyComplete and cleared by destroy. While it is false,
     * downloadByProvinceName and downloadByCityName only log and start nothing.
     */
    private boolean offlineMapValid = false;
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * lastStatus, lastCompleteCode and lastDownloadName hold the last triple onDownload handled. A
     * callback whose three values all match it is ignored.
     */
    private int lastStatus = -2;
    private int lastCompleteCode = -1;
    private String lastDownloadName = "";
    /**
     * Both listener sets are HashSets, so registering the same listener twice has no effect. They
     * are iterated on whatever thread calls the notify methods.
     */
    private Set<OfflineTaskListener> statusListeners = new HashSet<OfflineTaskListener>();
    private Set<OfflineMapProvinceListener> provinceListeners = new HashSet<OfflineMapProvinceListener>();
    /**
     * Ordered queue of names. Index 0 is the entry being downloaded, and saveDownloadQueue writes
     * the whole list to preferences as one comma-joined string. CopyOnWriteArrayList lets loops
     * over it keep going while removeDownloadProvince removes entries in the middle.
     */
    private List<String> downloadQueue = new CopyOnWriteArrayList<String>();
    /**
     * Names marked for removal. This queue is kept only in memory; removeRemovedProvince deletes
     * the matching package file when it drops a name.
     */
    private List<String> removedQueue = new CopyOnWriteArrayList<String>();
    /**
     * Stored for callers through the setter and getter; no other code in this class reads it.
     */
    private String downloadingName;
    /**
     * Set just before each SDK download request. onDownload uses it to tell whether a status 0
     * arrived less than 2500 ms after that request.
     */
    private long lastDownloadStartTime;

    private SdcardEventListener sdcardEventListener = new SdcardEventListener();

    /**
     * EventBus subscriber. The onEventMainThread name makes EventBus deliver ActiveEvent on the
     * main thread, which the Toast needs.
     */
    class SdcardEventListener {
        public void onEventMainThread(ActiveEvent event) {
            if (event.isActive()) {
                // When the offline map directory is missing or not readable and writable, the
                // saved queue in preferences is cleared. The in-memory downloadQueue keeps its
                // entries.
                if (isOfflineMapDirNotWorking()) {
                    PrefHelper.setOfflineMapUserNeedDownloadProvince(LauncherApplication.getContext(), "");
                    Toast.makeText(LauncherApplication.getContext(), R.string.set_offline_download_sdcard_out,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Restores the saved queue, then walks every province and city from the SDK, which also
     * creates the SDK manager through getOfflineMapManager. Both steps run once, when getInstance
     * first builds the singleton.
     */
    private OfflineMapManager2() {
        EventBus.getDefault().register(sdcardEventListener);
        loadDownloadQueue();
        ArrayList<OfflineMapProvince> offlineMapProvinceList = getOfflineMapProvinceList();
        for (int i = 0; offlineMapProvinceList != null && i < offlineMapProvinceList.size(); i++) {
            OfflineMapProvince offlineMapProvince = offlineMapProvinceList.get(i);
            ArrayList<OfflineMapCity> cityList = offlineMapProvince.getCityList();
            for (int j = 0; cityList != null && j < cityList.size(); j++) {
                OfflineMapCity offlineMapCity = cityList.get(j);
                // Registers each city name under its province name in RegionCodes. The callbacks
                // below pass a city name to RegionCodes.getValue to get back its queue entry.
                RegionCodes.putValue(offlineMapCity.getCity(), offlineMapProvince.getProvinceName());
            }
        }
        AILog.d("AIOfflineMapManager",
                "OfflineMap innerSdcardPath:"
                        + StorageManager.getInstance().getSdcardPath(LauncherApplication.getContext(), false)
                        + ",outerSdcardPath:"
                        + StorageManager.getInstance().getSdcardPath(LauncherApplication.getContext(), true),
                LogLevel.RELEASE);
    }

    /**
     * Double-checked locking on the volatile instance field, so only one manager is built. After
     * destroy sets the field to null, the next call builds a fresh one.
     */
    public static OfflineMapManager2 getInstance() {
        if (instance == null) {
            synchronized (OfflineMapManager2.class) {
                if (instance == null) {
                    instance = new OfflineMapManager2();
                }
            }
        }
        return instance;
    }

    /**
     * Created lazily. destroy nulls the field, so the next call builds a fresh manager.
     */
    private OfflineMapManager getOfflineMapManager() {
        if (offlineMapManager == null) {
            // Passing this as the download listener, and below as the load listener, routes
            // onDownload, onCheckUpdate, onRemove and onVerifyComplete back into this class.
            offlineMapManager = new OfflineMapManager(LauncherApplication.getContext(),
                    OfflineMapManager2.this);
            offlineMapManager.setOnOfflineLoadedListener(this);
        }
        return offlineMapManager;
    }

    /**
     * Only this one topic is registered. StatusModel then calls update with a CarStatus.
     */
    public void registerNetworkMonitor() {
        TopicFilter topic = new TopicFilter();
        topic.add("com.observer.action.ACTION_NETWORK_STATE_CHANGED");
        StatusModel.getInstance().register(this, topic);
    }

    public void unregisterNetworkMonitor() {
        StatusModel.getInstance().unregister(this);
    }

    /**
     * Joins the entries with commas, so ["A","B"] is stored as "A,B". A name that contains a comma
     * would come back as two entries. Nothing is written while the map directory is unusable, so
     * the stored value stays as it was.
     */
    private void saveDownloadQueue() {
        if (isOfflineMapDirNotWorking())
            return;
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < downloadQueue.size(); i++) {
            sb.append(downloadQueue.get(i));
            if (i != downloadQueue.size() - 1) {
                sb.append(",");
            }
        }
        PrefHelper.setOfflineMapUserNeedDownloadProvince(LauncherApplication.getContext(), sb.toString());
    }

    /**
     * An empty or missing preference leaves the initial empty list in place. Otherwise the list is
     * replaced by a new one, in stored order, so "A,B" becomes ["A","B"] with "A" as the head.
     */
    private void loadDownloadQueue() {
        String str = PrefHelper.getOfflineMapUserNeedDownloadProvince(LauncherApplication.getContext());
        if (!TextUtils.isEmpty(str)) {
            String[] array = str.split(",");
            if (array == null || array.length == 0) {
                return;
            }
            downloadQueue = new CopyOnWriteArrayList<String>();
            for (int i = 0; i < array.length; i++) {
                downloadQueue.add(array[i]);
            }
        }
    }

    /**
     * Takes back any pending removal of the same name first, which also deletes its package file.
     * A duplicate name is not added again. The download itself is not started here.
     */
    public synchronized void addDownloadProvince(String provinceName) {
        removeRemovedProvince(provinceName);
        if (!downloadQueue.contains(provinceName)) {
            downloadQueue.add(provinceName);
            saveDownloadQueue();
            AILog.d("AIOfflineMapManager",
                    "addOfflineMapDownloadProvince province name:" + provinceName
                            + " add to list size:" + (downloadQueue.size()) + ".",
                    LogLevel.RELEASE);
        } else {
            AILog.d("AIOfflineMapManager",
                    "addOfflineMapDownloadProvince province name:" + provinceName
                            + " already add to list size:" + (downloadQueue.size()) + ".",
                    LogLevel.RELEASE);
        }
    }

    /**
     * Dropping an entry starts the new head at once. This call can run again through
     * downloadByProvinceName or downloadByCityName when that head is already complete, and it then
     * moves down the queue one entry per call. The synchronized lock is reentrant, so that nested
     * call on the same thread does not block.
     */
    public synchronized void removeDownloadProvince(String provinceName) {
        if (downloadQueue.contains(provinceName)) {
            downloadQueue.remove(provinceName);
            saveDownloadQueue();
            if (downloadQueue != null && downloadQueue.size() > 0) {
                OfflineMapProvince item = getOfflineMapManager().getItemByProvinceName(
                        downloadQueue.get(0));
                // A province the SDK lists with only one city is started through
                // downloadByCityName, using its province name as the city name.
                boolean download = false;
                if (item != null) {
                    if (item.getCityList().size() > 1) {
                        download = true;
                    }
                }
                try {
                    if (download) {
                        downloadByProvinceName(item.getProvinceName());
                    } else {
                        downloadByCityName(item.getProvinceName());
                    }
                } catch (AMapException e) {
                    e.printStackTrace();
                }
                // Province listeners are told the new head item, not the one that was removed.
                notifyProvinceChanged(item);
            }
            AILog.d("AIOfflineMapManager",
                    "removeOfflineMapDownloadProvince province name:" + provinceName
                            + " remove to list sucess size:" + (downloadQueue.size()) + ".",
                    LogLevel.RELEASE);
        } else {
            AILog.d("AIOfflineMapManager",
                    "removeOfflineMapDownloadProvince province name:" + provinceName
                            + " remove to list fail size:" + (downloadQueue.size()) + ".",
                    LogLevel.RELEASE);
        }
    }

    /**
     * Returns the live list itself, so callers see later changes and can change it.
     */
    public synchronized List<String> getDownloadQueue() {
        return downloadQueue;
    }

    /**
     * Only records the name. The package file is deleted later, by removeRemovedProvince.
     */
    public synchronized void addRemovedProvince(String provinceName) {
        if (!removedQueue.contains(provinceName)) {
            removedQueue.add(provinceName);
            AILog.d("AIOfflineMapManager",
                    "addOfflineRemovedDownloadProvince province name:" + provinceName
                            + " add to list size:" + (removedQueue.size()) + ".",
                    LogLevel.RELEASE);
        } else {
            AILog.d("AIOfflineMapManager",
                    "addOfflineRemovedDownloadProvince province name:" + provinceName
                            + " already add to list size:" + (removedQueue.size()) + ".",
                    LogLevel.RELEASE);
        }
    }

    /**
     * Deletes the file named by RegionCodes.getPackageFile under the storage path's "/data/VMAP2/"
     * folder. If getPackageFile returns an empty name, nothing is deleted.
     */
    public synchronized void removeRemovedProvince(String provinceName) {
        if (removedQueue.contains(provinceName)) {
            removedQueue.remove(provinceName);
            String fileName = RegionCodes.getPackageFile(provinceName);
            if (!TextUtils.isEmpty(fileName)) {
                String filePath = StorageManager.getInstance().getStoragePath() + "/data/VMAP2/" + fileName;
                File file = new File(filePath);
                if (file.exists()) {
                    file.delete();
                }
            }
            AILog.d("AIOfflineMapManager",
                    "removeOfflineRemovedDownloadProvince province name:" + provinceName
                            + " remove to list sucess size:" + (removedQueue.size()) + ".",
                    LogLevel.RELEASE);
        } else {
            AILog.d("AIOfflineMapManager",
                    "removeOfflineRemovedDownloadProvince province name:" + provinceName
                            + " remove to list fail size:" + (removedQueue.size()) + ".",
                    LogLevel.RELEASE);
        }
    }

    public synchronized List<String> getRemovedQueue() {
        return removedQueue;
    }

    public void setDownloadingName(String downloadingName) {
        this.downloadingName = downloadingName;
    }

    public String getDownloadingName() {
        return downloadingName;
    }

    /**
     * There is no matching remove method, so a province listener stays registered for the life of
     * this instance.
     */
    public void addProvinceListener(OfflineMapProvinceListener listener) {
        provinceListeners.add(listener);
    }

    public void addStatusListener(OfflineTaskListener listener) {
        statusListeners.add(listener);
    }

    public void removeStatusListener(OfflineTaskListener listener) {
        statusListeners.remove(listener);
    }

    /**
     * 单个省下载可通过如下方式实现，需要传省的名字。
     *
     * @param provinceName 要下载的省份的名称
     * @throws AMapException 抛出异常
     */
    public void downloadByProvinceName(String provinceName) throws AMapException {
        // Stays true only when every city of the province is already in state 4. The province then
        // counts as finished and is dropped, which starts the next entry in the queue.
        boolean downloaded = true;
        if (isOfflineMapValid()) {
            AILog.d("AIOfflineMapManager", "offlineMap downloadByProvinceName start downloading name:"
                    + provinceName, LogLevel.RELEASE);
            // 返回 城市的列表。
            ArrayList<OfflineMapCity> cityList = getOfflineMapManager().getItemByProvinceName(
                    provinceName).getCityList();
            // Starts only the first city not in state 4 and then stops. The province's other
            // cities follow one at a time, as onDownload reports each finished city and
            // handleCityRemoved calls back here.
            for (int i = 0; i < cityList.size(); i++) {
                OfflineMapCity offlineMapCity = cityList.get(i);
                int status = offlineMapCity.getState();
                if (status != 4) {
                    String cityName = offlineMapCity.getCity();
                    AILog.e(
                            "AIOfflineMapManager",
                            "downloadByProvinceName cityName:" + cityName + ",provinceName:"
                                    + provinceName + ",status:" + status, LogLevel.RELEASE);
                    downloadByCityName(cityName);
                    downloaded = false;
                    break;
                }
            }
            if (downloaded) {
                removeDownloadProvince(provinceName);
            }
        } else {
            AILog.e("AIOfflineMapManager",
                    "offlineMap downloadByProvinceName not allowed name:" + provinceName
                            + ",due to offline map not init...",
                    LogLevel.RELEASE);
        }
    }

    /**
     * Checks the SDK's list of downloaded cities first, ignoring case. A city found there is not
     * fetched again; instead the province RegionCodes maps it to is dropped from the queue, which
     * moves the queue on.
     */
    public void downloadByCityName(String cityName) throws AMapException {
        boolean downloaded = true;
        if (isOfflineMapValid()) {
            ArrayList<OfflineMapCity> downloadCityList = getDownloadOfflineMapCityList();
            for (int i = 0; i < downloadCityList.size(); i++) {
                if (downloadCityList.get(i).getCity().equalsIgnoreCase(cityName)) {
                    String provinceName = RegionCodes.getValue(cityName);
                    removeDownloadProvince(provinceName);
                    downloaded = false;
                    break;
                }
            }
            if (downloaded) {
                // The timestamp is taken before the SDK call, so callbacks that come while the
                // request is still starting are measured from this point.
                lastDownloadStartTime = System.currentTimeMillis();
                getOfflineMapManager().downloadByCityName(cityName);
                AILog.e("AIOfflineMapManager", "offlineMap downloadByCityName downloading name:"
                        + cityName, LogLevel.RELEASE);
            } else {
                AILog.e("AIOfflineMapManager", "offlineMap downloadByCityName has already downloaded name:"
                        + cityName, LogLevel.RELEASE);
            }
        } else {
            AILog.e("AIOfflineMapManager",
                    "offlineMap downloadByCityName not allowed name:" + cityName
                            + ",due to offline map not init...",
                    LogLevel.RELEASE);
        }
    }

    /**
     * With checkAllowDownload true, it starts only when the user has not paused downloads and
     * Wi-Fi is connected. With false, it starts regardless. In both cases only the head of the
     * queue is started.
     */
    public void continueDownload(boolean checkAllowDownload) {
        List<String> list = getDownloadQueue();
        AILog.d("AIOfflineMapManager", "continueDownloadProvince list:" + list, LogLevel.RELEASE);
        for (int i = 0; list != null && i < list.size(); i++) {
            AILog.d("AIOfflineMapManager", "OfflineMap continue download name i:" + i + "==>name:"
                    + list.get(i), LogLevel.RELEASE);
        }
        // The condition reads as (check && !paused && wifi) || !check, so passing false skips both
        // the pause and the Wi-Fi tests.
        if (list != null
                && list.size() != 0
                && ((checkAllowDownload
                && !PrefHelper.isOfflineMapUserPaused(LauncherApplication.getContext()) && NetUtil
                .isWifiConnected(LauncherApplication.getContext())) || !checkAllowDownload)) {
            try {
                OfflineMapProvince offlineMapProvince = getOfflineMapManager()
                        .getItemByProvinceName(list.get(0));
                if (offlineMapProvince.getCityList() != null
                        && offlineMapProvince.getCityList().size() > 1) {
                    downloadByProvinceName(offlineMapProvince.getProvinceName());
                } else {
                    downloadByCityName(offlineMapProvince.getProvinceName());
                }
            } catch (AMapException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The outcome arrives later through onRemove.
     */
    public void removeOfflineMap(String cityName) {
        getOfflineMapManager().remove(cityName);
        AILog.d("AIOfflineMapManager", "offlineMap remove name:" + cityName);
    }

    public void stopDownload() {
        getOfflineMapManager().stop();
        AILog.d("AIOfflineMapManager", "offlineMap stop ...");
    }

    /**
     * 返回所有省列表。
     */
    public ArrayList<OfflineMapProvince> getOfflineMapProvinceList() {
        return getOfflineMapManager().getOfflineMapProvinceList();
    }

    /**
     * 返回已下载完成的离线城市列表。
     */
    public ArrayList<OfflineMapCity> getDownloadOfflineMapCityList() {
        return getOfflineMapManager().getDownloadOfflineMapCityList();
    }

    private void notifyProvinceChanged(OfflineMapProvince province) {
        for (OfflineMapProvinceListener listener : provinceListeners) {
            listener.onProvinceChanged(province);
        }
    }

    /**
     * Sends the province name through onProvinceNameChanged. Province listeners get this when
     * handleCityRemoved starts another city of the same province.
     */
    private void notifyProvinceRemoved(String provinceName) {
        for (OfflineMapProvinceListener listener : provinceListeners) {
            listener.onProvinceNameChanged(provinceName);
        }
    }

    private void notifyDownloadStatus(int status, int completeCode, String name) {
        for (OfflineTaskListener listener : statusListeners) {
            listener.onDownload(status, completeCode, name);
        }
    }

    private void notifyVerifyComplete() {
        for (OfflineTaskListener listener : statusListeners) {
            listener.onInitFinished();
        }
    }

    private void notifyCheckUpdate(boolean hasNew, String name) {
        for (OfflineTaskListener listener : statusListeners) {
            listener.onCheckUpdate(hasNew, name);
        }
    }

    private void notifyRemove(boolean success, String name, String describe) {
        for (OfflineTaskListener listener : statusListeners) {
            listener.onRemove(success, name, describe);
        }
    }

    /**
     * Called from onDownload for statuses 4 and -1 with the city name the SDK reported. For
     * example, with queue [P, Q] and city X of a three-city province P reported: when getCityId(P)
     * is -1 and one city of P is not in state 4, that city is started. Once all three are in state
     * 4, P is dropped and Q starts.
     */
    private void handleCityRemoved(String cityName) {
        List<String> list = getDownloadQueue();
        for (int i = 0; list != null && i < list.size(); i++) {
            String provinceName = list.get(i);
            // Uses the city's province name as the queue entry. This value is the same on every
            // pass through the loop.
            String entryName = RegionCodes.getValue(cityName);
            // When getCityId gives an id for the entry, the entry is treated as a single city and
            // dropped at once, without looking at any cities.
            if (RegionCodes.getCityId(entryName) != -1) {
                if (!TextUtils.isEmpty(entryName) && entryName.equalsIgnoreCase(provinceName)) {
                    AILog.d("AIOfflineMapManager", "remove offline city name:" + entryName,
                            LogLevel.RELEASE);
                    removeDownloadProvince(provinceName);
                    break;
                }
            } else {
                if (!TextUtils.isEmpty(entryName) && entryName.equalsIgnoreCase(provinceName)) {
                    OfflineMapProvince province = getOfflineMapManager().getItemByProvinceName(
                            entryName);
                    boolean needRemove = true;
                    for (int j = 0; j < province.getCityList().size(); j++) {
                        OfflineMapCity city = province.getCityList().get(j);
                        if (city.getState() != 4) {
                            needRemove = false;
                            break;
                        }
                    }
                    if (!needRemove) {
                        try {
                            downloadByProvinceName(entryName);
                        } catch (AMapException e) {
                            e.printStackTrace();
                        }
                        notifyProvinceRemoved(entryName);
                    } else {
                        removeDownloadProvince(provinceName);
                    }
                }
            }
        }
    }

    /**
     * Ignores a callback that repeats the last status, completeCode and name. The switch only logs
     * and reacts, and the block at the end decides whether the status listeners are told at once
     * or after 2000 ms.
     */
    @Override
    public void onDownload(final int status, final int completeCode, final String downName) {
        if (lastStatus == status && lastCompleteCode == completeCode
                && lastDownloadName.equalsIgnoreCase(downName)) {
            return;
        }
        // Kept before lastStatus is overwritten, because the delay test below needs the status of
        // the callback before this one.
        final int previousStatus = lastStatus;
        lastStatus = status;
        lastCompleteCode = completeCode;
        lastDownloadName = downName;
        switch (status) {
            case 4:
                AILog.d("AIOfflineMapManager", "status:" + status + "==>"
                        + RegionCodes.getStatusName(status) + ",completeCode: "
                        + completeCode + "%" + ",downName:" + downName
                        + ",provinceName:" + RegionCodes.getValue(downName), LogLevel.RELEASE);
                // A city in state 4 moves the queue on, to the province's next city or to the next
                // entry.
                handleCityRemoved(downName);
                break;
            case 0:
                AILog.d("AIOfflineMapManager", "status:" + status + "==>"
                        + RegionCodes.getStatusName(status) + ",completeCode: "
                        + completeCode + "%" + ",downName:" + downName
                        + ",provinceName:" + RegionCodes.getValue(downName), LogLevel.RELEASE);
                break;
            case 1:
                AILog.d("AIOfflineMapManager", "status:" + status + "==>"
                        + RegionCodes.getStatusName(status) + ",completeCode: "
                        + completeCode + "%" + ",downName:" + downName
                        + ",provinceName:" + RegionCodes.getValue(downName), LogLevel.RELEASE);
                break;
            case 2:
                AILog.d("AIOfflineMapManager", "status:" + status + "==>"
                        + RegionCodes.getStatusName(status) + ",completeCode: "
                        + completeCode + "%" + ",downName:" + downName
                        + ",provinceName:" + RegionCodes.getValue(downName), LogLevel.RELEASE);
                break;
            case 3:
                AILog.d("AIOfflineMapManager", "status:" + status + "==>"
                        + RegionCodes.getStatusName(status) + ",completeCode: "
                        + completeCode + "%" + ",downName:" + downName
                        + ",provinceName:" + RegionCodes.getValue(downName), LogLevel.RELEASE);
                break;
            case 5:
                AILog.d("AIOfflineMapManager", "status:" + status + "==>"
                        + RegionCodes.getStatusName(status) + ",completeCode: "
                        + completeCode + "%" + ",downName:" + downName
                        + ",provinceName:" + RegionCodes.getValue(downName), LogLevel.RELEASE);
                break;
            case -1:
                // Moves the queue on first, and only then asks the SDK to remove the failed city's
                // data. That removal's outcome comes back through onRemove.
                handleCityRemoved(downName);
                removeOfflineMap(downName);
                Toast.makeText(LauncherApplication.getContext(), R.string.set_offline_download_error,
                        Toast.LENGTH_LONG).show();
                AILog.e("AIOfflineMapManager", "status:" + status + "==>"
                        + RegionCodes.getStatusName(status) + ",download:  ERROR,downName: "
                        + downName + ",provinceName:" + RegionCodes.getValue(downName),
                        LogLevel.RELEASE);
                break;
            case 102:
                Toast.makeText(LauncherApplication.getContext(), R.string.set_offline_download_error,
                        Toast.LENGTH_LONG).show();
                AILog.e("AIOfflineMapManager", "status:" + status + "==>"
                        + RegionCodes.getStatusName(status) + ",download:  EXCEPTION_AMAP,downName: "
                        + downName + ",provinceName:" + RegionCodes.getValue(downName),
                        LogLevel.RELEASE);
                break;
            case 101:
                // The network toast is shown only if the network is still unavailable 3000 ms
                // later, so an error that clears up quickly does not show a toast.
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if (!NetUtil.isNetworkAvailable()) {
                            Toast.makeText(LauncherApplication.getContext(),
                                    R.string.set_offline_download_net_error,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }, 3000);
                AILog.e("AIOfflineMapManager", "status:" + status + "==>"
                        + RegionCodes.getStatusName(status)
                        + ",download:  EXCEPTION_NETWORK_LOADING,downName: " + downName
                        + ",provinceName:" + RegionCodes.getValue(downName), LogLevel.RELEASE);
                break;
            case 103:
                Toast.makeText(LauncherApplication.getContext(),
                        R.string.set_offline_dialog_content_sdcard_space_not_enough,
                        Toast.LENGTH_LONG).show();
                AILog.e("AIOfflineMapManager", "status:" + status + "==>"
                        + RegionCodes.getStatusName(status) + ",download:  EXCEPTION_SDCARD,downName: "
                        + downName + ",provinceName:" + RegionCodes.getValue(downName),
                        LogLevel.RELEASE);
                break;
        }
        // Statuses 4 and 2 are always passed to listeners after 2000 ms. A status 0 right after a
        // status 3 is also delayed, but only when it comes less than 2500 ms after the last
        // download request. For example, with the request at t=0, a 0 at t=1000 is delayed and a 0
        // at t=3000 is sent at once. A delayed message can therefore reach listeners after a later
        // one that was sent at once.
        if (status == 4
                || status == 2
                || (previousStatus == 3 && status == 0 && System
                .currentTimeMillis() - lastDownloadStartTime < 2500)) {
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    notifyDownloadStatus(status, completeCode, downName);
                }
            }, 2000);
        } else {
            notifyDownloadStatus(status, completeCode, downName);
        }
    }

    @Override
    public void onCheckUpdate(boolean hasNewVersion, String name) {
        notifyCheckUpdate(hasNewVersion, name);
        AILog.d("AIOfflineMapManager", "onCheckUpdate hasNew:" + hasNewVersion + ",name:" + name,
                LogLevel.RELEASE);
    }

    /**
     * Only the removed-queue entry is cleared here. The listeners below hear of every removal,
     * whether it succeeded or not.
     */
    @Override
    public void onRemove(boolean success, String name, String describe) {
        int cityId = RegionCodes.getCityId(name);
        List<String> list = getRemovedQueue();
        // When getCityId gives an id for the name, the name is taken off the removed queue if it
        // is there, ignoring case.
        if (cityId != -1) {
            for (int i = 0; i < list.size(); i++) {
                if (name.equalsIgnoreCase(list.get(i))) {
                    removeRemovedProvince(name);
                    break;
                }
            }
        } else {
            // Otherwise the name is turned into its province, and the province is cleared only
            // once none of its cities is still in state 4. The check does not depend on i, so it
            // runs only when the removed queue is not empty.
            for (int i = 0; i < list.size(); i++) {
                String provinceName = RegionCodes.getValue(name);
                OfflineMapProvince province = getOfflineMapManager().getItemByProvinceName(
                        provinceName);
                boolean needRemove = true;
                for (OfflineMapCity city : province.getCityList()) {
                    if (city.getState() == 4) {
                        needRemove = false;
                        break;
                    }
                }
                if (needRemove) {
                    removeRemovedProvince(provinceName);
                    break;
                }
            }
        }

        notifyRemove(success, name, describe);
        AILog.d("AIOfflineMapManager", "onRemove success:" + success + ",name:" + name + ",describe:"
                + describe, LogLevel.RELEASE);
    }

    /**
     * The action is passed on but not checked. The object is cast to CarStatus.
     */
    @Override
    public void update(String action, Object obj) {
        CarStatus stat = (CarStatus) obj;
        handleNetworkState(action, stat);
    }

    /**
     * Does nothing when there is no status or the queue is empty. Network states other than
     * WIFI_CONNECT and WAP_CONNECT leave the downloads as they are.
     */
    public void handleNetworkState(String action, CarStatus stat) {

        if (stat == null)
            return;
        NetUtil.NetState netState = stat.getNetState();
        List<String> list = getDownloadQueue();
        if (list == null || list.size() == 0)
            return;
        boolean isUserPaused = PrefHelper.isOfflineMapUserPaused(LauncherApplication.getContext());
        AILog.d("AIOfflineMapManager", "network update netState:" + netState + ",isUserPaused:"
                + isUserPaused, LogLevel.RELEASE);

        if (netState == NetUtil.NetState.WIFI_CONNECT) {
            try {
                // On Wi-Fi, an OfflineMapDialog of type 3 is closed if it is showing, even when
                // the user has paused downloads.
                if (OfflineMapDialog.isDialogShowing()
                        && OfflineMapDialog.getCurrentType() == 3) {
                    OfflineMapDialog.dismissDialog();
                }

                if (!isUserPaused) {
                    OfflineMapProvince offlineMapProvince = getOfflineMapManager()
                            .getItemByProvinceName(list.get(0));
                    // Picks the head entry's download path by its number of cities, the same way
                    // continueDownload does.
                    if (offlineMapProvince.getCityList() != null
                            && offlineMapProvince.getCityList().size() > 1) {
                        downloadByProvinceName(offlineMapProvince.getProvinceName());
                    } else {
                        downloadByCityName(offlineMapProvince.getProvinceName());
                    }
                }
            } catch (AMapException e) {
                e.printStackTrace();
            }

        } else if (list != null && list.size() > 0 && netState == NetUtil.NetState.WAP_CONNECT) {
            // Stops the SDK download but leaves the queue as it is, so the next Wi-Fi update
            // starts the head again.
            stopDownload();
            Toast.makeText(LauncherApplication.getContext(), R.string.set_offline_download_net_4G_prompt,
                    Toast.LENGTH_LONG).show();
        }
    }

    public boolean isOfflineMapValid() {
        return offlineMapValid;
    }

    /**
     * Returns true when MapsInitializer.sdcardDir is missing, or can't be read or written. Each
     * call also writes a log line.
     */
    public boolean isOfflineMapDirNotWorking() {
        File file = new File(MapsInitializer.sdcardDir);
        boolean ok = file.exists() && file.canRead() && file.canWrite();
        AILog.d("AIOfflineMapManager", "isOfflineMapDirNotWorking:" + !ok + ",dir:"
                + MapsInitializer.sdcardDir, LogLevel.RELEASE);
        return !ok;
    }

    /**
     * The order matters. The saved queue is cleared if the directory is unusable, the SDK manager
     * is paused, stopped and destroyed, and both flags are reset. Setting instance to null makes
     * getInstance build a new manager, and the listeners registered on this one are not carried
     * over.
     */
    public void destroy() {
        EventBus.getDefault().unregister(sdcardEventListener);
        if (isOfflineMapDirNotWorking()) {
            PrefHelper.setOfflineMapUserNeedDownloadProvince(LauncherApplication.getContext(), "");
        }
        getOfflineMapManager().pause();
        stopDownload();
        getOfflineMapManager().destroy();
        initialized = false;
        offlineMapValid = false;
        offlineMapManager = null;
        instance = null;
    }

    /**
     * The flag is set before continueDownload runs, because the download methods refuse to start
     * while it is false. Status listeners then get onInitFinished.
     */
    @Override
    public void onVerifyComplete() {
        offlineMapValid = true;
        AILog.e("AIOfflineMapManager",
                "onVerifyComplete isOfflineMapValid:" + offlineMapValid + ",OfflineMapDir:"
                        + MapsInitializer.sdcardDir,
                LogLevel.RELEASE);
        continueDownload(true);
        notifyVerifyComplete();
    }

    /**
     * Declared volatile for the double-checked locking in getInstance.
     */
    private static volatile OfflineMapManager2 instance = null;

}
