/*
 * Listens for one broadcast action and stores the boolean it carries as the echo-cancellation
 * state through the shared preference helper. Broadcasts with any other action are only logged.
 */
package com.quavador.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.quavador.common.AiServerPrefHelper;

public class SetAecReceiver extends BroadcastReceiver {
    private static final String TAG = "SetAecReceiver";
    public static final String AEC_ACTION = "com.dorbevan.carrobot.AEC";
    public static final String SET_AEC = "set_aec";

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        Log.d(TAG, "action:" + action);
        if (TextUtils.equals(action, AEC_ACTION)) {
            // An intent without this extra counts as off.
            boolean isAecOn = intent.getBooleanExtra(SET_AEC, false);
            Log.d(TAG, "isAecOn:" + isAecOn);
            AiServerPrefHelper.setAecState(context, isAecOn);
        }
    }
}
