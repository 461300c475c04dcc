/*
 * On device shutdown, releases the AIServerConnector singleton. Every other action is only logged.
 */
package com.dorbevan.carrobot.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.aibase.common.logger.LogLevel;
import com.dorbevan.carrobot.asr.AIServerConnector;

public class SystemActionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        AILog.d("SystemActionReceiver", "onReceive " + intent);
        if (null == intent) {
            return;
        }

        String action = intent.getAction();
        AILog.d("SystemActionReceiver", "action " + action, LogLevel.RELEASE);
        // The constant is compared first, so a null action is simply treated as not a shutdown.
        if (Intent.ACTION_SHUTDOWN.equals(action)) {
            AIServerConnector.getInstance().release();
        }
    }
}
