/*
 * Reports whether any network known to the ConnectivityManager is in the CONNECTED state.
 */
package com.dorbevan.fotaupgrade.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dorbevan.aibase.common.AILog;

public class NetUtil {

    private static final String TAG = NetUtil.class.getSimpleName();

    /**
     * 联网状态
     */
    public enum NetState {
        NO_CONNECT, WAP_CONNECT, WIFI_CONNECT
    }


    /**
     * 检查网络连接
     */
    public static boolean isNetworkAvailable(Context context) {
        // A null context, a missing connectivity service or a null network list all give false.
        // The first connected network found returns true at once, without checking the rest.
        if (context != null) {
            ConnectivityManager conn = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (conn == null) {
                AILog.i(TAG, "Network Unavailabel");
            } else {
                NetworkInfo[] info = conn.getAllNetworkInfo();
                if (info != null) {
                    for (int i = 0; i < info.length; ++i) {
                        if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                            AILog.i(TAG, "Network Available");
                            return true;
                        }
                    }
                }
            }

        }
        return false;
    }

}
