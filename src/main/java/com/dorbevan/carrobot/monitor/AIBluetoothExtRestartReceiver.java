/*
 * Logs every broadcast it receives at error level, including the whole intent, and takes no other
 * action on it.
 */
package com.dorbevan.carrobot.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorbevan.aibase.common.AILog;

public class AIBluetoothExtRestartReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        AILog.e("AIBluetoothExtRestartReceiver", "onReceive " + intent);
    }
}
