/*
 * Turns each Wi-Fi state broadcast it receives into one of three app broadcasts: Wi-Fi on, Wi-Fi
 * off or Wi-Fi unavailable. For the on case it asks ConnectivityManager for the current Wi-Fi
 * network, so that the network's extra info can go out in a "name" extra.
 */
package com.quavador.aiserver.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

/**
 * 用wifi广播的形式将信息通知到客户端
 */
public class NetWorkMonitor extends BroadcastReceiver {

    public static final String AICOVER_ACTION_WIFI_ON = "com.quavador.wifion";
    public static final String AICOVER_ACTION_WIFI_OFF = "com.quavador.wifioff";
    public static final String AICOVER_ACTION_WIFI_UNAVILIABLE = "com.quavador.wifiunavailiable";


    @Override
    public void onReceive(final Context context, Intent intent) {
        ConnectivityManager connMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing extra falls back to 0, which is WifiManager.WIFI_STATE_DISABLING, so such an
        // intent is reported as Wi-Fi off.
        int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
        switch (wifiState) {
            case WifiManager.WIFI_STATE_DISABLED:
                context.sendBroadcast(new Intent(AICOVER_ACTION_WIFI_OFF));
                break;
            case WifiManager.WIFI_STATE_DISABLING:
                context.sendBroadcast(new Intent(AICOVER_ACTION_WIFI_OFF));
                break;
            // Nothing is sent while Wi-Fi is still enabling; the enabled state that follows sends
            // the on broadcast.
            case WifiManager.WIFI_STATE_ENABLING:
                break;
            case WifiManager.WIFI_STATE_ENABLED:
                NetworkInfo info = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                Intent i = new Intent(AICOVER_ACTION_WIFI_ON);
                i.putExtra("name", info.getExtraInfo());
                context.sendBroadcast(i);
                break;
            // When the state is unknown, the connectivity service decides. An available Wi-Fi
            // network is announced as on, with its name. Otherwise, including when there is no
            // network info at all, the unavailable action is sent.
            case WifiManager.WIFI_STATE_UNKNOWN:
                Intent intent_unAvailiable = new Intent();
                info = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (info != null && info.isAvailable()) {
                    boolean isAvailiable = info.isAvailable();

                    if (isAvailiable) {
                        intent_unAvailiable.setAction(AICOVER_ACTION_WIFI_ON);
                        intent_unAvailiable.putExtra("name", info.getExtraInfo());
                        context.sendBroadcast(intent_unAvailiable);
                    }
                } else {
                    intent_unAvailiable.setAction(AICOVER_ACTION_WIFI_UNAVILIABLE);
                    context.sendBroadcast(intent_unAvailiable);
                }
                break;
            default:
                break;
        }
    }
}
