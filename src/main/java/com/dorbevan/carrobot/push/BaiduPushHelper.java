/*
 * Starts and stops the Baidu push service for the app. start reads the API key from the
 * application's manifest meta-data and also turns on the service's location features; stop turns
 * both off.
 */
package com.dorbevan.carrobot.push;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.baidu.android.pushservice.PushManager;

public class BaiduPushHelper {
    public static void start(Context context){
        // If the meta-data has no api_key, null is passed as the key.
        PushManager.startWork(context.getApplicationContext(), 0, readMetaData(context,"api_key"));
        PushManager.enableLbs(context.getApplicationContext());
    }

    public static void stop(Context context) {
        PushManager.stopWork(context.getApplicationContext());
        PushManager.disableLbs(context.getApplicationContext());
    }

    private static String readMetaData(Context context, String metaKey) {
        String value = null;
        // A null context or key gives null without touching the package manager.
        if (context == null || metaKey == null) {
            return null;
        }
        try {
            ApplicationInfo ai = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(),
                            PackageManager.GET_META_DATA);
            if (null != ai) {
                Bundle bundle = ai.metaData;
                if (null != bundle) {
                    // Bundle.getString returns null when the key is missing or not a string.
                    value = bundle.getString(metaKey);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {

        }
        return value;
    }
}
