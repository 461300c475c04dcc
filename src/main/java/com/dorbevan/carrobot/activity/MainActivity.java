/*
 * Runs the app's main screen and owns the lifetime of its services. onCreate sets up casting, the
 * map, the screen container, background services and the voice engine, and feeds the cast home
 * view from StatusModel. It then hands slow work to a low-priority thread that looks for a
 * downloaded APK update, connects the HUD socket and starts resource updates. After the socket
 * connects, five JSON requests go out; HudSocketMessageListener writes their replies into
 * preferences and into miniRomVersion, which mainHandler's message 2 compares with the latest ROM
 * to offer an update. Update dialogs share one commonDialog that remote keys can drive through
 * EventSubscriber. onDestroy undoes the setup and, except on one device brand, posts a task that
 * kills the helper processes and exits.
 */
package com.dorbevan.carrobot.activity;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.PersistableBundle;
import android.os.PowerManager;
import android.os.Process;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quavador.nameparse.NameParser;
import com.amap.api.navi.AMapNavi;
import com.carrobot.android.socketconnect.listener.SocketConnectListener;
import com.carrobot.android.socketconnect.socket.SocketClient;
import com.dorbevan.aibase.common.AILog;
import com.dorbevan.aibase.common.FileUtil;
import com.dorbevan.aibase.common.logger.LogLevel;
import com.dorbevan.aibase.phone.DeviceUtil;
import com.dorbevan.aibase.phone.WakeLockHelper;
import com.dorbevan.aibase.view.ToastUtils;
import com.dorbevan.aichat.ChatManager;
import com.dorbevan.carrobot.LauncherApplication;
import com.dorbevan.carrobot.R;
import com.dorbevan.carrobot.asr.AIServerConnector;
import com.dorbevan.carrobot.bluetoothsync.BtCommServiceConnector;
import com.dorbevan.carrobot.bluetoothsync.CallFSM;
import com.dorbevan.carrobot.bluetoothsync.le.BtLeCommServiceConnector;
import com.dorbevan.carrobot.countly.CountlyTracker;
import com.dorbevan.carrobot.countly.EventNameMapper;
import com.dorbevan.carrobot.database.ResourceInitializer;
import com.dorbevan.carrobot.edog.SettingSyncManager;
import com.dorbevan.carrobot.event.RemoteKeyEvent;
import com.dorbevan.carrobot.event.StateEvent;
import com.dorbevan.carrobot.kaola.fm.MusicImageLoader;
import com.dorbevan.carrobot.model.StatusModel;
import com.dorbevan.carrobot.monitor.BatteryChangeReceiver;
import com.dorbevan.carrobot.monitor.TopicFilter;
import com.dorbevan.carrobot.offlinemap.OfflineMapManager2;
import com.dorbevan.carrobot.push.BaiduPushHelper;
import com.dorbevan.carrobot.sds.SdsBrain;
import com.dorbevan.carrobot.sds.SdsSampleMessages;
import com.dorbevan.carrobot.sds.uiaction.UIAction;
import com.dorbevan.carrobot.sds.uiaction.UIActionDispatcher;
import com.dorbevan.carrobot.server.DeviceGenerateBiz;
import com.dorbevan.carrobot.server.ServerInteract;
import com.dorbevan.carrobot.service.UpdateResourceService;
import com.dorbevan.carrobot.service.keepalive.KeepAliveService;
import com.dorbevan.carrobot.stack.FragmentContainer;
import com.dorbevan.carrobot.tts.TTSManager;
import com.dorbevan.carrobot.tts.bean.CommTTSInfo;
import com.dorbevan.carrobot.ui.navigation.ExtendsAMapView;
import com.dorbevan.carrobot.ui.screen.manager.NaviManager;
import com.dorbevan.carrobot.ui.screenfragment.IMapProvider;
import com.dorbevan.carrobot.ui.screenfragment.Page;
import com.dorbevan.carrobot.ui.screenfragment.ScreenContainerView;
import com.dorbevan.carrobot.ui.weather.WeatherLogic;
import com.dorbevan.carrobot.upgrade.UpgradeServiceConnector;
import com.dorbevan.carrobot.upgrade.download.UpgradeInfo;
import com.dorbevan.carrobot.upgrade.download.UpgradeManager;
import com.dorbevan.jetcast.CastManager;
import com.dorbevan.jetcast.views.MainView4JC;
import com.dorbevan.util.CallbackRegistry;
import com.dorbevan.util.ExtraLocationTracker;
import com.dorbevan.util.NetUtil;
import com.dorbevan.util.PrefHelper;
import com.dorbevan.util.ResourceManager;
import com.dorbevan.util.ScreenStateMonitor;
import com.dorbevan.util.SizedDialog;
import com.ximalaya.ting.android.opensdk.player.XmPlayerManager;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hosts the screens' fragment container and provides the map view. Most work starts in onCreate
 * and is undone in a fixed order in onDestroy.
 */
public class MainActivity extends BaseActivity implements FragmentContainer.FragmentContainerHost, IMapProvider {
    /**
     * Set in onCreate from LauncherApplication.getContext() before initServices, which needs it.
     * HudSocketMessageListener reads it when storing the MAC address, and killProcessesRunnable
     * reads it too.
     */
    Context appContext;
    /**
     * Static, so getMapView hands every caller the view found by the most recent onCreate.
     */
    private static ExtendsAMapView mapView;
    private PowerManager.WakeLock wakeLock;
    private EventSubscriber eventSubscriber;

    private UIActionDispatcher uiActionController;
    private ScreenContainerView screenContainer;
    private BatteryChangeReceiver batteryReceiver;
    private SdsBrain sdsManager;
    private SocketClient socketManager;
    private View jcMainScreenView;
    private ScreenStateMonitor screenStateMonitor;
    /**
     * Set true on each onResume and cleared at the end of playLockPrompt, so at most one lock
     * prompt is spoken per resume.
     */
    private boolean canPrompt;
    private boolean upgradeNeeded = false;
    /**
     * Filled from the socket's version reply by HudSocketMessageListener, compared in
     * mainHandler's message 2, and emptied in onDestroy.
     */
    String miniRomVersion = "";

    /**
     * Emulator start values: each update speed runs 91..120 and then wraps to 90, while engine
     * speed runs 800, 900 ... 8000 and then wraps to 600.
     */
    private float emulatedSpeed = 90;
    private float emulatedRotateSpeed = 700;
    // Kills the app's helper processes and exits this one
    private Runnable killProcessesRunnable = new Runnable() {

        @Override
        public void run() {
            ActivityManager activityManager = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> list = activityManager.getRunningAppProcesses();
            // Slot 0 receives the ":player" process id and slot 1 the ":aiserver" id. A slot stays
            // 0 when that process is not in the list, and is not killed.
            int pids[] = new int[2];
            // The main process, whose name equals the package name, is only logged and never
            // placed in pids; System.exit below ends it instead of killProcess.
            for (ActivityManager.RunningAppProcessInfo apinfo : list) {
                if (!apinfo.processName.equalsIgnoreCase(appContext.getPackageName())) {
                    if (apinfo.processName.equalsIgnoreCase(appContext.getPackageName() + ":aiserver")) {
                        pids[1] = apinfo.pid;
                    } else if (apinfo.processName.equalsIgnoreCase(appContext.getPackageName() + ":player")) {
                        pids[0] = apinfo.pid;
                    }
                }
                AILog.d("MainActivity", "name:" + apinfo.processName + ",pid:" + apinfo.pid);
            }
            for (int i = 0; i < pids.length; i++) {
                try {
                    AILog.d("MainActivity", "kill name:" + pids[i]);
                    if (pids[i] != 0) Process.killProcess(pids[i]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Ends this process after the helpers are killed. The task is posted from onDestroy,
            // so it only runs after the whole teardown there has returned.
            System.exit(0);
        }
    };

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i("StartTimeCount", "MainActivity.onCreate() start");
        // The cast manager is created, started and reset with this activity before super.onCreate
        // and ahead of all views and services.
        CastManager.getInstance(this);
        CastManager.getInstance(this).createSdkManager();
        CastManager.getInstance(this).startManager();
        CastManager.getInstance(this).reset();


        // The trigger state brackets the superclass call, Create during it and IDLE after;
        // onStart, onResume, onPause, onStop and onDestroy use the same pattern.
        LauncherApplication.getInstance().setTraggerState(LauncherApplication.TraggerState.Create);
        super.onCreate(savedInstanceState);
        LauncherApplication.getInstance().setTraggerState(LauncherApplication.TraggerState.IDLE);

        long start = System.currentTimeMillis();
        AILog.d("MainActivity", "\n\n========onCreate========version:" + DeviceUtil.getPackageVersion(this) + " ," + Thread.currentThread(), LogLevel.RELEASE);
        setContentView(R.layout.activity_main);
        eventSubscriber = new EventSubscriber();
        // Registered before any service starts, so remote key and upgrade state events reach
        // EventSubscriber from the start; onDestroy unregisters it.
        EventBus.getDefault().register(eventSubscriber);

        screenContainer = (ScreenContainerView) this.findViewById(R.id.main_screen_container_view);
        screenContainer.setDrawingCacheEnabled(true);
        screenContainer.init(this);
        mapView = (ExtendsAMapView) this.findViewById(R.id.main_map_view);
        mapView.startMap(savedInstanceState, null, null);
        this.appContext = LauncherApplication.getContext();
        mainHandler.removeCallbacks(killProcessesRunnable);
        batteryReceiver = new BatteryChangeReceiver();
        // Order matters here: services need appContext from above, acquireWakeLock registers the
        // batteryReceiver created above, and initUiActionController hands the screenContainer
        // found above to the dispatcher.
        initServices();
        registerListener();
        acquireWakeLock();
        initSds();
        initUiActionController();
        startBackgroundTask();
        LauncherApplication.getInstance().onMainCreate();
        SdsBrain.getInstance().sendBluetoothState(true);
        SdsBrain.getInstance().sendNetworkState(NetUtil.isNetworkAvailable());
        // Settings sync and the server fetch run on the main thread 35,000 ms after creation,
        // outside the startup path.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                SettingSyncManager.getInstance().sendSettingsSync(null);
                startServerConnection();
            }
        }, 1000 * 35);

        jcMainScreenView = findViewById(R.id.jc_main_screen_view);
        CastManager.getInstance(null).setHomeView(jcMainScreenView);

        screenContainer.removeView(jcMainScreenView);
        // In no window, its dashboard never registers in onAttachedToWindow: it follows the car's status from here,
        // but for the OBD fault, which the screen's home view shows and speaks once (ObdErrorTipState).
        TopicFilter castStatus = new TopicFilter();
        for (String topic : new String[] {".CURRENT_SPEED_CHANGED", ".LIMIT_SPEED_CHANGED", ".MAX_SPEED_CHANGED", ".CAMERA_MONITOR_CHANGED",
                "_OBD_DISCONNECED", "_OBD_CONNECTED", "_OBD_SPEED_CHANGED", ".OIL_WEAR_CHANGED", ".ROTATE_SPEED_CHANGED"}) {
            // Each suffix is appended to the fixed prefix: ".CURRENT_SPEED_CHANGED" becomes
            // "com.observer.action.CURRENT_SPEED_CHANGED", "_OBD_CONNECTED" becomes
            // "com.observer.action_OBD_CONNECTED".
            castStatus.add("com.observer.action" + topic);
        }
        StatusModel.getInstance().register((MainView4JC) jcMainScreenView.findViewById(R.id.jc_main_view), castStatus);

        // These stored ratios are only logged here. The getspeedfactor reply handled in
        // HudSocketMessageListener writes them.
        float[] carSpeedRatios = PrefHelper.getVehicleRatios(appContext);
        AILog.d("MainActivity", "carSpeedRatios speedRatio:" + carSpeedRatios[0] + ",fixedRatio:" + carSpeedRatios[1], LogLevel.RELEASE);

        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(LauncherApplication.getInstance());
        // The emulator runs only when the obd_emulator flag in the default shared preferences is
        // true; an unset flag counts as false.
        if (mSharedPreferences.getBoolean("obd_emulator", false)) {
            startObdEmulator();
        }

        DeviceUtil.hideBottomUIMenu(this);

        AILog.d("MainActivity", "\n\n========onCreateEnd TimeConsume=" + (System.currentTimeMillis() - start), LogLevel.RELEASE);
        Log.i("StartTimeCount", "MainActivity.onCreate() end");
    }

    /**
     * Feeds StatusModel fake OBD values every 1.5 s for 20 minutes (20 * 60 * 1000 = 1,200,000 ms,
     * about 800 updates). Each update is posted to the main thread, so emulatedSpeed and
     * emulatedRotateSpeed are only changed there.
     */
    private void startObdEmulator() {
        // Marking OBD connected first does what the first real $OBD-RT line does in
        // HudSocketMessageListener.
        StatusModel.getInstance().setObdConnected(true);
        new Thread(new Runnable() {

            @Override
            public void run() {
                boolean run = true;
                long startTime = System.currentTimeMillis();
                while (run) {
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                // Trace from the start values: updates show speed 91, 92 ... 120,
                                // then 121 wraps to 90. Engine speed shows 800 ... 8000, then 8100
                                // wraps to 600.
                                emulatedSpeed += 1;
                                if (emulatedSpeed > 120) {
                                    emulatedSpeed = 90;
                                }
                                emulatedRotateSpeed += 100;
                                if (emulatedRotateSpeed > 8000) {
                                    emulatedRotateSpeed = 600;
                                }
                                StatusModel.getInstance().setObdSpeed(emulatedSpeed);
                                StatusModel.getInstance().setRotateSpeed(emulatedRotateSpeed);
                                StatusModel.getInstance().setOilWear(0);
                                StatusModel.getInstance().setOilWearRate(0);
                            }
                        });
                    }
                    try {
                        // An interrupt only cuts one sleep short; the loop carries on.
                        Thread.sleep(1500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // The time check follows the sleep, so the last update lands near the
                    // 20-minute mark and is followed by a disconnect. If onDestroy has nulled
                    // mainHandler, posts are skipped but the thread still runs the full 20
                    // minutes.
                    if (System.currentTimeMillis() - startTime > 20 * 60 * 1000) {
                        run = false;
                        if (mainHandler != null) {
                            mainHandler.post(new Runnable() {

                                @Override
                                public void run() {
                                    StatusModel.getInstance().setObdConnected(false);
                                }
                            });
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Runs startup work that can block (file scan, signature checks, socket connect) on a
     * minimum-priority thread. When no newer APK is waiting, the main thread hides the map and
     * checks the upgrade service. The socket connection, resource update and DeviceGenerateBiz
     * call follow on this thread either way.
     */
    private void startBackgroundTask() {
        Thread initBackgroundThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Log.i("StartTimeCount", "MainActivity.doBackgroundTask() start");
                if (!showApkUpdateIfAvailable()) {
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mapView.setVisibility(View.GONE);
                                checkUpgrade();
                            }
                        });
                    }
                }
                initSocketConnection();
                startUpdateService();
                new DeviceGenerateBiz().generateDevice(null);
                Log.i("StartTimeCount", "MainActivity.doBackgroundTask() end");
            }
        });
        initBackgroundThread.setPriority(Thread.MIN_PRIORITY);
        initBackgroundThread.start();
    }

    private void startServerConnection() {
        ServerInteract.startHudFetch();
    }

    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);
    }

    /**
     * ResourceInitializer runs before the update service is started with the all-resources update
     * action. ResourceManager.init follows and is paired with release in releaseServices.
     */
    private void startUpdateService() {
        ResourceInitializer.init(LauncherApplication.getContext());
        Intent intent = new Intent(LauncherApplication.getContext(),
                UpdateResourceService.class);
        intent.setAction("com.quavador.action_res_all_update");
        LauncherApplication.getContext().startService(intent);
        ResourceManager.getInstance().init(LauncherApplication.getContext());
    }

    private void releaseServices() {
        ResourceManager.getInstance().release();
        BaiduPushHelper.stop(appContext);
        WeatherLogic.getInstance().resetShowCount();
        XmPlayerManager.getInstance(appContext).release();
    }

    /**
     * Called on the background thread from startBackgroundTask. Both the connect listener and
     * HudSocketMessageListener are set before connect(), so the requests sent on success and their
     * replies are handled.
     */
    private void initSocketConnection() {
        // UpgradeManager is given mainHandler, whose handleMessage answers what 2 with the ROM
        // version check.
        UpgradeManager.getInstance().setHandler(mainHandler);
        socketManager = SocketClient.getInstance();
        socketManager.init(appContext);
        socketManager.setConnectListener(new SocketConnectListener() {

            @Override
            public void onSocketUdpInfo(String info) {
                AILog.d("MainActivity", "onSocketUdpInfo message:" + info);
            }

            @Override
            public void onSocketConnectSucess(String connWay) {
                AILog.d("MainActivity", "onSocketConnectSucess connWay:" + connWay + ",mSocketManager:" + socketManager);
                // The requests go out on their own thread with 200 ms gaps, about 800 ms in total,
                // so the callback thread is not blocked. Each reply comes back to HudSocketMessageListener
                // as a type 1 message with the same "msg" name.
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        if (socketManager != null) {
                            String miniVersionMsg = "{\"msg\":\"version\"}";
                            socketManager.send(miniVersionMsg, null);
                            AILog.d("MainActivity", "request miniRomVersion:" + miniVersionMsg);

                            SystemClock.sleep(200);
                            String macAddressMsg = "{\"msg\":\"macAddr\"}";
                            socketManager.send(macAddressMsg, null);
                            AILog.d("MainActivity", "request macAddress:" + macAddressMsg);

                            SystemClock.sleep(200);
                            String brightMsg = "{\"msg\":\"getbrightlevel\"}";
                            socketManager.send(brightMsg, null);
                            AILog.d("MainActivity", "request brightMsg:" + brightMsg);

                            SystemClock.sleep(200);
                            String atacctMsg = "{\"msg\":\"getatacct\"}";
                            socketManager.send(atacctMsg, null);
                            AILog.d("MainActivity", "request atacctMsg:" + atacctMsg);

                            SystemClock.sleep(200);
                            String speedFactorMsg = "{\"msg\":\"getspeedfactor\"}";
                            socketManager.send(speedFactorMsg, null);
                            AILog.d("MainActivity", "request speedFactorMsg:" + speedFactorMsg);
                        }
                    }
                }).start();

            }

            @Override
            public void onSocketConnectFail(String info) {
                AILog.d("MainActivity", "onSocketConnectFail message:" + info);
            }

            @Override
            public void onSocketConnectLost(String connWay) {
                AILog.d("MainActivity", "onSocketConnectLost connWay:" + connWay);
            }

        });
        // The listener holds this activity so replies can update appContext-based preferences and
        // miniRomVersion.
        socketManager.setMessageListener(new HudSocketMessageListener(this));
        socketManager.connect();
    }

    private void stopSocket() {
        if (socketManager != null) {
            socketManager.close();
        }
    }

    @Override
    protected void onStart() {
        AILog.d("MainActivity", "onStart() 00 ", LogLevel.RELEASE);
        LauncherApplication.getInstance().setTraggerState(LauncherApplication.TraggerState.Start);
        super.onStart();

        LauncherApplication.getInstance().onMainStart();
        LauncherApplication.getInstance().setTraggerState(LauncherApplication.TraggerState.IDLE);
        AILog.d("MainActivity", "onStart()", LogLevel.RELEASE);
    }

    /**
     * Static flag, false between onResume and onPause; EventSubscriber turns remote key codes into
     * key presses only while it is false.
     */
    public static boolean paused = false;

    @Override
    protected void onResume() {
        AILog.d("MainActivity", "onResume() 00 ", LogLevel.RELEASE);
        LauncherApplication.getInstance().setTraggerState(LauncherApplication.TraggerState.Resume);
        super.onResume();
        SdsSampleMessages.enableVoicePrompt();
        mapView.resumeMap();

        CountlyTracker.resume(this);

        canPrompt = true;

        // Coming back to the foreground stops any casting that onScreenOff started.
        if (CastManager.getInstance(null).isRunning()) {
            CastManager.getInstance(null).setRunning(false);
        }

        paused = false;

        cleanTopAllLinearLayoutParams();

        CastManager.getInstance(null).setPaused(false);

        LauncherApplication.getInstance().setTraggerState(LauncherApplication.TraggerState.IDLE);

        // Sensor landscape is requested 600 ms after resume; the previous requested orientation is
        // only logged.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                int orientation = getRequestedOrientation();
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                AILog.d("MainActivity", "orientation:" + orientation);
            }
        }, 600);
        AILog.d("MainActivity", "onResume()", LogLevel.RELEASE);
    }

    /**
     * While casting is paused, gives the screen container a fixed landscape size
     * if its layout width is not set yet.
     */
    private void cleanTopAllLinearLayoutParams() {
        if (CastManager.getInstance(null).isPaused() && this.screenContainer != null) {
            View container = this.screenContainer;
            ViewGroup.LayoutParams layoutParams = container.getLayoutParams();
            if (CastManager.getInstance(null).isPaused() && layoutParams.width <= 0 && container.getWidth() > 0) {
                Log.d("MainActivity", "get screen map ... 1.2 ...layout: w=" + layoutParams.width + ",h=" + layoutParams.height);
                // The larger side becomes the width. Example: a container measured 720 wide and
                // 1280 high gets layout width 1280 and height 720.
                if (container.getHeight() < container.getWidth()) {
                    layoutParams.width = container.getWidth();
                    layoutParams.height = container.getHeight();
                } else {
                    layoutParams.width = container.getHeight();
                    layoutParams.height = container.getWidth();
                }
                container.setLayoutParams(layoutParams);
                Log.d("MainActivity", "get screen map ... 1.2 ...setlayout: w=" + container.getWidth() + ",h=" + container.getHeight());
                container.invalidate();
            }
        }
    }


    @Override
    protected void onPause() {
        AILog.d("MainActivity", "onPause() 00 ", LogLevel.RELEASE);

        LauncherApplication.getInstance().setTraggerState(LauncherApplication.TraggerState.Pause);
        super.onPause();
        CountlyTracker.pause(this);
        LauncherApplication.getInstance().setTraggerState(LauncherApplication.TraggerState.IDLE);
        paused = true;
        SdsSampleMessages.disableVoicePrompt();
        AILog.d("MainActivity", "onPause()", LogLevel.RELEASE);
    }

    @Override
    protected void onStop() {
        AILog.d("MainActivity", "onStop() 00 ", LogLevel.RELEASE);
        LauncherApplication.getInstance().setTraggerState(LauncherApplication.TraggerState.Stop);
        super.onStop();

        // onMainStop is skipped while the Traffic page is current or the save_gps_log preference
        // is on.
        if ((screenContainer == null || screenContainer.getCurrentPage() != Page.Traffic)
                && !PreferenceManager.getDefaultSharedPreferences(LauncherApplication.getInstance()).getBoolean("save_gps_log", false)) {
            LauncherApplication.getInstance().onMainStop();
        }
        // The navigation engine is destroyed only when not navigating, the watchdog state is off
        // and the cast map is not active.
        if (!NaviManager.getInstance().isNavigating()
                && !(PrefHelper.isWatchDogStateOn(LauncherApplication.getContext())) && !(PrefHelper.isWatchDogStateOn(LauncherApplication.getContext()))) {
            if (!CastManager.getInstance(null).isMapActive()) {
                AMapNavi.getInstance(LauncherApplication.getContext()).destroy();
            }
        }

        LauncherApplication.getInstance().setTraggerState(LauncherApplication.TraggerState.IDLE);
        // Casting stays marked paused until onResume; onResume calls cleanTopAllLinearLayoutParams
        // before setPaused(false), because that method acts only while the flag is set.
        CastManager.getInstance(null).setPaused(true);
        AILog.d("MainActivity", "onStop()", LogLevel.RELEASE);
    }

    private void reportPresentationUsage() {
        Map<String, String> params = new HashMap<>();
        // The value joins minutes and send count with an underscore: 42 minutes and 7 sends gives
        // "42_7".
        params.put("alltime_allcount", CastManager.getInstance(null).getElapsedMinutes() + "_" + CastManager.getInstance(null).getSendCount());
        CountlyTracker.reportEventWithParams(EventNameMapper.buildEvent("presentation", "presentation_usb"), params);
    }

    @Override
    protected void onDestroy() {
        AILog.d("MainActivity", "onDestroy", LogLevel.RELEASE);

        OfflineMapManager2.getInstance().unregisterNetworkMonitor();
        OfflineMapManager2.getInstance().destroy();
        ExtraLocationTracker.getInstance().stopPlayback();
        reportPresentationUsage();
        stopKeepAliveService();
        CastManager.getInstance(null).stopAll();

        // On every brand but the one checked, the kill task is posted 50 ms ahead and mainHandler
        // is set to null. onDestroy runs on the main looper, so the posted task runs only after
        // this method returns and all teardown below completes first. The null field makes the
        // background threads' mainHandler checks skip later posts.
        if (!Build.BRAND.equalsIgnoreCase("Xiaomi")) {
            mainHandler.postDelayed(killProcessesRunnable, 50);
            mainHandler = null;
        }
        LauncherApplication.getInstance().setTraggerState(LauncherApplication.TraggerState.Destory);
        releaseWakeLock();
        destroyScreenContainer();
        unregisterListener();
        releaseSds();
        stopUpgradeService();
        releaseAiServer();
        releaseServices();
        ToastUtils.release();
        LauncherApplication.getInstance().onMainDestroy();
        LauncherApplication.getInstance().releaseResources();
        mapView.destroyMap();
        MusicImageLoader.getInstance().release();
        UIActionDispatcher.getInstance().clearListener();
        NameParser.destroy();
        stopSocket();
        stopScreenStateListener();
        EventBus.getDefault().unregister(eventSubscriber);
        BtLeCommServiceConnector.getInstance().stopScan();
        romPromptCount = 0;
        miniRomVersion = "";
        super.onDestroy();
        LauncherApplication.getInstance().setTraggerState(LauncherApplication.TraggerState.IDLE);
    }

    private void startKeepAliveService() {
        Intent intent = new Intent(appContext, KeepAliveService.class);
        startService(intent);
    }

    private void stopKeepAliveService() {
        Intent intent = new Intent(appContext, KeepAliveService.class);
        stopService(intent);
    }

    private void initAiServer() {
        AIServerConnector.getInstance().init(appContext);
    }

    private void initServices() {
        initAiServer();
        startKeepAliveService();
        BtCommServiceConnector.getInstance().bindService(appContext);
        BtLeCommServiceConnector.getInstance().init(appContext);
        // LE scanning is switched on only when no LE link is connected yet; onDestroy stops the
        // scan.
        if (!BtLeCommServiceConnector.getInstance().isConnected()) {
            BtLeCommServiceConnector.getInstance().setScanning(true);
        }
        initScreenStateListener();
        OfflineMapManager2.getInstance().registerNetworkMonitor();
    }

    private void initScreenStateListener() {
        screenStateMonitor = new ScreenStateMonitor(LauncherApplication.getContext());
        screenStateMonitor.register(new ScreenStateMonitor.ScreenStateListener() {
            @Override
            public void onScreenOn() {
                AILog.d("MainActivity", "onScreenOn");
            }

            @Override
            public void onScreenOff() {
                // With the socket connected, a stored mini ROM major version of 18 or more (such
                // as "18.2") starts casting, and an older ROM gets the USB lock prompt. Without a
                // socket the plain lock prompt is used.
                if (socketManager != null && socketManager.isConnected()) {
                    String miniVersion = PrefHelper.getMiniRomVersion(LauncherApplication.getContext());
                    boolean canProjection = UpgradeManager.getInstance().parseVersion(miniVersion)[0] >= 18;
                    if (canProjection) {
                        CastManager.getInstance(null).setRunning(true);
                    } else {
                        playLockPrompt(true);
                    }
                } else {
                    playLockPrompt(false);
                }
                AILog.d("MainActivity", "onScreenOff");
            }

            @Override
            public void onUserPresent() {
                CastManager.getInstance(null).setRunning(false);
                AILog.d("MainActivity", "onUserPresent");
            }
        });
    }

    /**
     * Speaks the screen-lock hint and, for usb, the USB presentation hint. Nothing is spoken
     * during an outgoing call, and that early return leaves canPrompt set for a later screen-off.
     */
    private void playLockPrompt(boolean usb) {
        CallFSM mFsm = BtCommServiceConnector.getInstance().getCallFsm();
        if (mFsm != null && mFsm.isOutgoingActive()) {
            return;
        }
        if (!canPrompt) {
            return;
        }
        // The lock hint is limited to 3 times and the USB hint to 10, counted in preferences.
        // Example: counts 2 and 9 with usb true speak both and raise them to 3 and 10; the next
        // usb call then speaks nothing.
        boolean firstLockPrompt = PrefHelper.getScreenLockCount(LauncherApplication.getContext()) < 3;
        boolean canUsbPrompt = PrefHelper.getUsbPresentationPromptCount(LauncherApplication.getContext()) < 10;

        StringBuffer sb = new StringBuffer();
        if (usb) {
            // When the lock limit is reached but USB is not, only the USB hint is spoken; when
            // only the lock limit remains, the usb case speaks nothing.
            if (firstLockPrompt && canUsbPrompt) {
                sb.append(LauncherApplication.getContext().getResources().getString(R.string.new_user_lock_prompt)).
                        append(LauncherApplication.getContext().getResources().getString(R.string.usb_presentation_prompt));
                TTSManager.getInstance().speak(new CommTTSInfo(null, sb.toString(), null));
                PrefHelper.increaseScreenLockCount(LauncherApplication.getContext());
                PrefHelper.increaseUsbPresentationPromptCount(LauncherApplication.getContext());
            } else if (canUsbPrompt) {
                sb.append(LauncherApplication.getContext().getResources().getString(R.string.usb_presentation_prompt));
                TTSManager.getInstance().speak(new CommTTSInfo(null, sb.toString(), null));
                PrefHelper.increaseUsbPresentationPromptCount(LauncherApplication.getContext());
            }
        } else {
            if (firstLockPrompt) {
                sb.append(LauncherApplication.getContext().getResources().getString(R.string.new_user_lock_prompt));
                TTSManager.getInstance().speak(new CommTTSInfo(null, sb.toString(), null));
                PrefHelper.increaseScreenLockCount(LauncherApplication.getContext());
            }
        }
        // Cleared even when nothing was spoken, so the next prompt must wait for another onResume.
        canPrompt = false;
    }

    private void stopScreenStateListener() {
        if (screenStateMonitor != null) {
            screenStateMonitor.unregister();
        }
    }

    private void initSds() {
        // SdsBrain gets the looper of its own new handler thread rather than the main looper.
        HandlerThread handlerThread = new HandlerThread("SdsHadler-Thread");
        handlerThread.start();
        sdsManager = SdsBrain.getInstance();
        sdsManager.init(appContext, handlerThread.getLooper());
        Log.i("StartTimeCount", "initSdsCore inputSysIni");
        sdsManager.sendSysInit("\u841d\u535c", "\u841d\u535c");
        sdsManager.sendNetworkState(NetUtil.isNetworkAvailable());
        ChatManager.getInstance().init(LauncherApplication.getContext());
    }

    private void releaseSds() {
        sdsManager.sendMessage(3, null);
        ChatManager.getInstance().stop();
    }

    private void registerListener() {
        CallbackRegistry.getInstance().register(this);
    }

    private void unregisterListener() {
        CallbackRegistry.getInstance().unregister(this);
    }

    private void initUiActionController() {
        uiActionController = UIActionDispatcher.getInstance();
        uiActionController.setListener(screenContainer);
    }

    private void acquireWakeLock() {
        // The bright wake lock and the battery receiver are taken together here and released
        // together in releaseWakeLock during onDestroy.
        wakeLock = WakeLockHelper.acquireBrightWakeLock(appContext);
        batteryReceiver.register(this);
    }

    private void releaseWakeLock() {
        WakeLockHelper.releaseWakeLock(wakeLock);
        batteryReceiver.unregister(this);
    }

    private void checkUpgrade() {
        // When APK updates are disabled in preferences, the upgrade service is not bound and
        // upgradeNeeded is set instead.
        if (!PrefHelper.isApkUpdateEnabled(LauncherApplication.getInstance())) {
            upgradeNeeded = true;
            return;
        }
        UpgradeServiceConnector.getInstance().bindService(appContext);
    }

    private void stopUpgradeService() {
        UpgradeServiceConnector.getInstance().unbindService();
    }

    private void releaseAiServer() {
        AIServerConnector.getInstance().release();
    }

    private void destroyScreenContainer() {
        screenContainer.destroy();
    }

    /**
     * While the update dialog shows, keys go only to it: up dismisses, left acts as cancel and
     * right as OK. processed stays false in that branch, so the key also reaches super.onKeyDown;
     * otherwise the screen container sees the key first and a true result stops it there.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        AILog.d("MainActivity", "onKeyDown(), keyCode:" + keyCode + ", deviceId:" + event.getDeviceId() + ", source:" + event.getSource());
        boolean processed = false;
        if (commonDialog != null && commonDialog.isShowing()) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    if (commonDialog != null && commonDialog.isShowing()) {
                        commonDialog.dismiss();
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    clickDialogButton(true);
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    clickDialogButton(false);
                    break;
            }
        } else {
            processed = screenContainer.onKeyDown(keyCode, event);
        }
        if (processed) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * EventBus calls these onEventMainThread methods on the main thread, choosing the one whose
     * parameter type matches the posted event.
     */
    class EventSubscriber {
        public void onEventMainThread(RemoteKeyEvent event) {
            if (null != event) {
                // A key code other than -1 is replayed through onKeyDown only while not paused;
                // otherwise the message field is checked for input-device scan results.
                if (event.keyCode != -1 && !paused) {
                    KeyEvent keyEvent = new KeyEvent(event.action, event.keyCode);
                    onKeyDown(event.keyCode, keyEvent);
                } else {
                    if ("scan_input_device_timeout".equalsIgnoreCase(event.message)) {
                        // nothing to do on scan timeout
                    } else if ("scan_input_device_connected".equalsIgnoreCase(event.message)) {
                        if (null != screenContainer) {
                            screenContainer.notifyViewFocus(true);
                        }
                        updateDialogButtons();
                    } else if ("scan_input_device_diconnected".equalsIgnoreCase(event.message)) {
                        if (null != screenContainer) {
                            screenContainer.notifyViewFocus(false);
                        }
                        updateDialogButtons();
                    }
                }
            }
        }

        public void onEventMainThread(StateEvent event) {
            if (null != event) {
                // The update dialogs post StateEvent(true) when closed. A connected event asks the
                // socket for the ROM version again, and HudSocketMessageListener stores the reply
                // in miniRomVersion.
                upgradeNeeded = event.isConnected();
                if (event.isConnected() && socketManager != null) {
                    String miniVersionMsg = "{\"msg\":\"version\"}";
                    socketManager.send(miniVersionMsg, null);
                }
                AILog.e("Upgrade", "Upgrade event : " + event.toString());
            }
        }
    }

    @Override
    public FragmentContainer getFragmentContainer() {
        return screenContainer != null ? screenContainer.getFragmentContainer() : null;
    }

    /**
     * Created with the activity on the main looper and used for every post from background threads
     * in this class; onDestroy nulls it, so callers check for null first.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2:
                    // The latest config is loaded before it is read; with no upgrade info no
                    // dialog is shown.
                    UpgradeManager.getInstance().loadConfigInfo();
                    UpgradeInfo info = UpgradeManager.getInstance().getInfo();
                    if (info != null) {
                        int[] versionLatest = UpgradeManager.getInstance().parseVersion(info.getLiteRomVersion());
                        int[] versionCurrent = UpgradeManager.getInstance().parseVersion(miniRomVersion);
                        // A newer major, or the same major with a newer minor, shows the ROM
                        // dialog: latest "19.0" or "18.6" against current "18.5" shows it.
                        boolean needUpdate = versionLatest[0] > versionCurrent[0] || (versionLatest[0] == versionCurrent[0] && versionLatest[1] > versionCurrent[1]);
                        if (needUpdate) {
                            // The detail string is a format filled with the latest ROM version,
                            // shown as dialog type 2.
                            String release = String.format(getResources().getString(R.string.set_rom_new_detail), info.getLiteRomVersion());
                            showUpdateDialog(null, 2, release);
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Called on the background thread and returns true as soon as a newer, matching-signature APK
     * is found, leaving the dialog to the UI thread. Type 0 (install) is shown when 100 MiB
     * (104,857,600 bytes) are free, otherwise type 1 (low space). A null mainHandler by then means
     * onDestroy already ran, and no dialog is shown.
     */
    private boolean showApkUpdateIfAvailable() {
        int currentVersionCode = DeviceUtil.getPackageVersionCode(LauncherApplication.getInstance());
        final File latestApk = findLatestApk(currentVersionCode);
        if (null != latestApk) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mainHandler != null) {
                        if (UpgradeManager.hasEnoughSpace(100L * 1024 * 1024)) {
                            showUpdateDialog(latestApk, 0, getResources().getString(R.string.app_update_message));
                        } else {
                            showUpdateDialog(latestApk, 1, getResources().getString(R.string.upgrade_alarm));
                        }
                    }
                }
            });
            return true;
        } else {
            return false;
        }
    }

    private SizedDialog commonDialog = null;
    /**
     * Counts ROM dialogs shown; type 2 is allowed only while the count is 0 or 1, so at most two
     * per activity instance.
     */
    private int romPromptCount = 0;

    @SuppressWarnings("deprecation")
    private void showUpdateDialog(final File apkFile, final int dialogType, String tipMessage) {
        if (dialogType != 2 || romPromptCount <= 1) {
            if (commonDialog != null && commonDialog.isShowing()) {
                commonDialog.dismiss();
            } else {
                commonDialog = new SizedDialog(this, R.layout.dialog_common_view);
                TextView messageView = (TextView) commonDialog.findViewById(R.id.id_tv_dialog_content);
                messageView.setText(tipMessage);
                // Cancel posts StateEvent(true) for types 0 and 1. OK installs and posts for type
                // 0, opens the ROM settings page for type 2, posts for type 1, and then dismisses.
                commonDialog.findViewById(R.id.id_ll_dialog_cancle).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        commonDialog.dismiss();
                        if (dialogType == 0 || dialogType == 1) {
                            EventBus.getDefault().post(new StateEvent(true));
                        }
                    }
                });
                commonDialog.findViewById(R.id.id_ll_dialog_ok).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (dialogType == 0) {
                            installApk(apkFile);
                            EventBus.getDefault().post(new StateEvent(true));
                        } else if (dialogType == 2) {
                            UIAction action = new UIAction();
                            action.setViewType(UIAction.ViewType.VIEW_SETTING);
                            action.setViewAction(UIAction.ViewAction.VIEW_ACTION_ROM);
                            UIActionDispatcher.getInstance().dispatch(null, action);

                        } else if (dialogType == 1) {
                            EventBus.getDefault().post(new StateEvent(true));
                        }
                        commonDialog.dismiss();
                    }
                });
                commonDialog.setCanceledOnTouchOutside(false);
                commonDialog.show();
                // Trace: the first ROM dialog raises the count 0 to 1, the second 1 to 2, and a
                // third call then fails the check above.
                if (dialogType == 2) {
                    romPromptCount++;
                }
            }
            // Runs even when the call only dismissed an older dialog, so its arrows match the LE
            // state.
            updateDialogButtons();
        }
    }

    /**
     * Arrow images show only while the LE connector reports connected; otherwise they are
     * INVISIBLE and keep their layout space.
     */
    private void updateDialogButtons() {
        if (commonDialog != null) {
            if (BtLeCommServiceConnector.getInstance().isConnected()) {
                commonDialog.findViewById(R.id.dialog_left_imageview).setVisibility(View.VISIBLE);
                commonDialog.findViewById(R.id.dialog_right_imageview).setVisibility(View.VISIBLE);
            } else {
                commonDialog.findViewById(R.id.dialog_left_imageview).setVisibility(View.INVISIBLE);
                commonDialog.findViewById(R.id.dialog_right_imageview).setVisibility(View.INVISIBLE);
            }
        }
    }

    private void clickDialogButton(boolean isCancel) {
        // callOnClick runs the same listeners as a tap. Nothing happens without a dialog or when
        // the LE connector reports isSupported() true.
        if (!BtLeCommServiceConnector.getInstance().isSupported() && commonDialog != null) {
            if (isCancel) {
                commonDialog.findViewById(R.id.id_ll_dialog_cancle).callOnClick();
            } else {
                commonDialog.findViewById(R.id.id_ll_dialog_ok).callOnClick();
            }
        }
    }

    /**
     * Looks in the upgrade folder for APKs named <prefix>_<versionCode>.apk, keeps one newer than
     * the installed version and signed like it, and deletes files that fail. Example with
     * installed code 115: "carrobot_120.apk" splits into [carrobot, 120] and is kept if signed
     * like this app; "carrobot_110.apk" and "a_b_120.apk" (array[1] is "b") are deleted.
     */
    private File findLatestApk(int currentVersionCode) {
        File apkFile = null;
        File fileDir = new File("/sdcard/carrobotUpgrade/app/");
        if (!fileDir.exists()) {
            fileDir.mkdirs();
        }
        File[] files = fileDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.getName().endsWith(".apk");
            }
        });
        // A null or empty listing returns null without deleting anything.
        if (null != files && files.length != 0) {
            for (File file : files) {
                if (file != null) {
                    String[] array = file.getName().replace(".apk", "").split("_");
                    if (array != null && array.length >= 2) {
                        if (TextUtils.isDigitsOnly(array[1])) {
                            int fileVersionCode = Integer.parseInt(array[1]);
                            if (fileVersionCode > currentVersionCode && hasMatchingSignature(file)) {
                                // When several files qualify, the last one listed wins and the
                                // earlier pick is neither returned nor deleted; listFiles gives no
                                // fixed order.
                                apkFile = file;
                            } else {
                                file.delete();
                            }
                        } else {
                            file.delete();
                        }
                    } else {
                        file.delete();
                    }
                }
            }
            if (apkFile == null) {
                // When no file qualifies, the whole folder is cleared.
                FileUtil.deleteAllFiles(fileDir);
            }
        }
        return apkFile;
    }

    /**
     * Accepts the archive only when it has signatures, declares this app's package name, and its
     * signature array equals the installed one element by element in the same order. Any
     * exception, such as an unreadable file, gives false.
     */
    private boolean hasMatchingSignature(File apk) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || !getPackageName().equals(archive.packageName)) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            return installed.signatures != null && Arrays.equals(installed.signatures, archive.signatures);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Opens the system package installer for the file through a VIEW intent with the APK MIME
     * type; NEW_TASK is set so it starts in its own task.
     */
    private void installApk(File file) {
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        startActivity(intent);
    }

    @Override
    public ExtendsAMapView getMapView() {
        return mapView;
    }
}
