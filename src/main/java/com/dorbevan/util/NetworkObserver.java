/*
 * Tracks device connectivity through a broadcast receiver and reports changes to a
 * NetworkStateListener. registerReceiver subscribes the receiver to connectivity, Wi-Fi state and
 * signal-strength broadcasts. unregisterReceiver removes it, guarded by the registered flag. On a
 * connectivity broadcast the receiver checks the mobile and Wi-Fi networks, stores whether either
 * is connected in connected, and calls the listener. Signal-strength broadcasts only update
 * wifiRssi, and Wi-Fi state broadcasts are only logged.
 */
package com.dorbevan.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.dorbevan.aibase.common.AILog;

public class NetworkObserver {

    private Context context;
    /**
     * Written by the receiver on each connectivity broadcast; it stays false until the first one
     * arrives.
     */
    protected boolean connected = false;
    /**
     * Latest Wi-Fi signal strength from a signal-strength broadcast. It is 0 until one arrives,
     * and -200 if the broadcast lacks the new-RSSI extra.
     */
    protected int wifiRssi = 0;
    private NetworkStateListener listener;

    public NetworkObserver(Context context, NetworkStateListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void registerReceiver() {
        AILog.i("KeepAliveService", "registerReceiver...");
        final IntentFilter intentFilter = new IntentFilter();
        // 网络变化
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // 监听Wifi状态
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.RSSI_CHANGED_ACTION);
        // The receiver is registered on the stored context, so unregisterReceiver later removes it
        // from that same context.
        context.registerReceiver(receiver, intentFilter);
        registered = true;
    }

    public void unregisterReceiver() {
        AILog.i("KeepAliveService", "unregisterReceiver...");
        // Only a registered receiver is unregistered.
        if (registered) {
            context.unregisterReceiver(receiver);
            registered = false;
        }
    }

    /**
     * Guards unregisterReceiver, because Context.unregisterReceiver throws
     * IllegalArgumentException for a receiver that is not registered.
     */
    private boolean registered = false;

    public final BroadcastReceiver receiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager connectivityManager = (ConnectivityManager)context.
                    getSystemService(Context.CONNECTIVITY_SERVICE);
            String action = intent.getAction();
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)){
                NetworkInfo gprs = connectivityManager.
                        getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                NetworkInfo ni_wifi = connectivityManager.
                        getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                // getNetworkInfo can return null when the device has no network of that type, and
                // that case counts as not connected.
                boolean isWifiConn = ni_wifi != null ? ni_wifi.isConnected() : false;
                boolean isMobileConn = gprs != null ? gprs.isConnected() : false;
                AILog.i("NetworkObserver", "网络状态改变: wifi:" + isWifiConn +
                        ", 3g:" + isMobileConn);
                NetworkInfo networkInfo  = connectivityManager.getActiveNetworkInfo();
                if (networkInfo != null) {
                    AILog.i("NetworkObserver", "TypeName:" + networkInfo.getTypeName()
                            + " ,SubtypeName:" + networkInfo.getSubtypeName()
                            + " ,State:" + networkInfo.getState()
                            + " ,DetailedState:" + networkInfo.getDetailedState().name()
                            + " ,ExtraInfo:" + networkInfo.getExtraInfo()
                            + " ,connType:" + networkInfo.getType());
                    // Used only in the log lines; when both networks are connected, Wi-Fi is
                    // chosen.
                    String netType = isWifiConn ? "WIFI" : isMobileConn ? "MOBILE" : "";
                    // The active network's state is only logged. The reported value comes from the
                    // Wi-Fi and mobile checks above.
                    if (NetworkInfo.State.CONNECTED == networkInfo.getState()){
                        AILog.e("NetworkObserver", netType + " CONNECTED");
                    } else if (NetworkInfo.State.DISCONNECTED == networkInfo.getState()){
                        AILog.e("NetworkObserver", netType + " DISCONNECTED");
                    }
                } else {
                    AILog.e("NetworkObserver", "NetworkInfo is NULL");
                }

                // Runs on every connectivity broadcast, so the listener can receive the same value
                // several times in a row.
                updateNetworkState(isWifiConn || isMobileConn);
            } else if(WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                AILog.d("NetworkObserver", "onWifiStatChange, action:" + action);
            } else if(WifiManager.RSSI_CHANGED_ACTION.equals(action)) {
                wifiRssi = intent.getIntExtra(WifiManager.EXTRA_NEW_RSSI, -200);
                AILog.e("NetworkObserver", "RSSI_CHANGED_ACTION, wifiRssi:" + wifiRssi);
            }
        }

        // The parameter shadows the outer field, hence the explicit NetworkObserver.this. The
        // listener from the constructor is called without a null check, so it must be non-null
        // before the first connectivity broadcast.
        private void updateNetworkState(boolean connected) {
            NetworkObserver.this.connected = connected;
            if (NetworkObserver.this.connected) {
                AILog.i("NetworkObserver", "------------> Network is ok");
            } else {
                AILog.i("NetworkObserver", "------------> Network is invalidate");
            }
            listener.onStateChanged(connected);
        }
    };

    public interface NetworkStateListener {
        void onStateChanged(boolean connected);
    }
}
