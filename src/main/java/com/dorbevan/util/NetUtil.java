/*
 * Tracks network connectivity for the app through a lazily created singleton. init creates a
 * PhoneStateMonitor, and registerSignalListener makes it pass mobile signal class and level to
 * StatusModel. handleNetState classifies the active network as none, mobile or Wi-Fi, stores the
 * result in StatusModel and reports a connected flag to SdsBrain whenever it differs from the
 * stored state. destroy unregisters and releases the monitor and drops the singleton, so the next
 * getInstance builds a fresh one that needs init again. The static helpers query
 * ConnectivityManager directly and touch no shared state.
 */
package com.dorbevan.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.carrobot.LauncherApplication;
import com.dorbevan.carrobot.model.StatusModel;
import com.dorbevan.carrobot.monitor.PhoneStateMonitor;
import com.dorbevan.carrobot.sds.SdsBrain;

public class NetUtil {
    /**
     * WAP_CONNECT is used for a connected network of type TYPE_MOBILE.
     */
    public enum NetState {
        NO_CONNECT, WAP_CONNECT, WIFI_CONNECT
    }

    /**
     * Created by init and released by destroy; register and unregister do nothing while it is
     * null.
     */
    private PhoneStateMonitor monitor;

    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private volatile static NetUtil instance = null;

    private NetUtil() {
    }

    public static NetUtil getInstance() {
        // The outer check skips the lock once the instance exists; the inner check stops two
        // threads that both passed it from creating two instances.
        if (instance == null) {
            synchronized (NetUtil.class) {
                if (instance == null) {
                    instance = new NetUtil();
                }
            }
        }
        return instance;
    }


    public void init(Context context) {
        // Repeated calls keep the first monitor, so a later context is ignored until destroy
        // clears it.
        if (monitor == null) {
            monitor = new PhoneStateMonitor(context);
        }
    }

    public void destroy() {
        if (instance != null) {
            synchronized (instance) {
                // The listener is unregistered while monitor is still set, since
                // unregisterSignalListener does nothing once monitor is null.
                unregisterSignalListener();
                if (monitor != null) {
                    monitor.destroy();
                    monitor = null;
                }
                instance = null;
            }
        }
    }

    public void registerSignalListener() {
        if (monitor != null) {
            monitor.registerListener(signalListener);
            AILog.d("NetUtil", "register phone state signal listener.");
        }
    }

    public void unregisterSignalListener() {
        if (monitor != null) {
            monitor.unregisterListener();
            AILog.d("NetUtil", "unregister phone state signal listener.");
        }
    }

    /**
     * One listener object built with the instance; the same object is passed on each register
     * call.
     */
    private PhoneStateMonitor.SignalListener signalListener = new PhoneStateMonitor.SignalListener() {
        @Override
        public void onSignalChange(int netWorkClass, int level) {
            AILog.i("NetUtil", "signalChange, netWorkClass : " + netWorkClass + " , level:" + level);
            StatusModel.getInstance().setWapSignal(netWorkClass, level);
        }
    };

    public void handleNetState(Context context, ConnectivityManager connectivityManager, int wifiSignal) {
        // Starts as NO_CONNECT, so a connected network that is neither mobile nor Wi-Fi, such as
        // ethernet, is also treated as not connected.
        NetState destNetState = NetState.NO_CONNECT;
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        AILog.i("NetUtil", "handleNetSt activeNetInfo : " + activeNetInfo);
        if (activeNetInfo != null && activeNetInfo.isConnected()) {
            if (activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                AILog.i("NetUtil", "activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE");
                destNetState = NetState.WAP_CONNECT;
            } else if (activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                AILog.i("NetUtil", "handleNetSt wifi TYPE_WIFI activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI");
                destNetState = NetState.WIFI_CONNECT;
            }
        }
        // The Wi-Fi level is stored only when Wi-Fi is the active connected network; otherwise
        // wifiSignal is ignored.
        if (destNetState == NetState.WIFI_CONNECT) {
            StatusModel.getInstance().setWifiSignal(wifiSignal);
        }
        NetState currentNetState = StatusModel.getInstance().getNetState();
        AILog.i("NetUtil", "currentNetState:" + currentNetState + " ,destNetState:" + destNetState);
        // Only a change is stored and reported: a stored WIFI_CONNECT with an active mobile
        // network becomes WAP_CONNECT and sends true, while a repeat of the same state sends
        // nothing.
        if (destNetState != currentNetState) {
            StatusModel.getInstance().setNetState(destNetState);
            // Both WAP_CONNECT and WIFI_CONNECT count as connected.
            boolean connected = destNetState != NetState.NO_CONNECT;
            SdsBrain.getInstance().sendNetworkState(connected);
        }
    }

    /**
     * Unlike handleNetState, any connected active network counts here, whatever its type; it uses
     * the application context from LauncherApplication.
     */
    public static boolean isNetworkAvailable() {
        Context context = LauncherApplication.getContext();
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity == null) {
            AILog.i("NetUtil", "Network Unavailabel");
            return false;
        } else {
            NetworkInfo activeNetInfo = connectivity.getActiveNetworkInfo();
            AILog.i("NetUtil", "isNetworkAvailable activeNetInfo : " + activeNetInfo);
            if (activeNetInfo != null && activeNetInfo.isConnected()) {
                AILog.i("NetUtil", "isNetworkAvailable true, type: " + activeNetInfo.getType());
                return true;
            }
        }
        return false;
    }


    /**
     * Checks only the active network: returns true when it is connected and of type Wi-Fi, false
     * for any other type or when none is active.
     */
    public static boolean isWifiConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        } else {
            NetworkInfo active = connectivityManager.getActiveNetworkInfo();
            if (active != null && active.isConnected()) {
                if (active.getType() == ConnectivityManager.TYPE_WIFI) {
                    AILog.i("NetUtil", "TYPE_WIFI CONNECTED");
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Same test as isWifiConnected but for TYPE_MOBILE.
     */
    public static boolean isMobileConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        } else {
            NetworkInfo active = connectivityManager.getActiveNetworkInfo();
            if (active != null && active.isConnected()) {
                if (active.getType() == ConnectivityManager.TYPE_MOBILE) {
                    AILog.i("NetUtil", "TYPE_MOBILE CONNECTED");
                    return true;
                }
            }
        }
        return false;
    }
}
