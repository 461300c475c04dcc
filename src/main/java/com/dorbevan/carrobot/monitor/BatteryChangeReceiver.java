/*
 * Tracks battery charging status and charge percentage from battery-changed broadcasts and writes
 * any changes into the shared StatusModel singleton. The receiver is registered at runtime through
 * register, not by a manifest entry. unregister must be called with a context on which it was
 * registered.
 */
package com.dorbevan.carrobot.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.aibase.common.logger.LogLevel;
import com.dorbevan.carrobot.model.StatusModel;

public class BatteryChangeReceiver extends BroadcastReceiver {

    /**
     * Starts at -1 so the first broadcast always writes its status to the model.
     */
    private int lastStatus = -1;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
            AILog.d("BatteryChangeReceiver", "get battery change action status = " + status);
            if (status != lastStatus) {
                lastStatus = status;
                saveStatus(status);
            }

            updateLevel(intent);
        }
    }

    private void saveStatus(int status) {
        StatusModel.getInstance().setBatteryStatus(status);
    }

    private void updateLevel(Intent intent) {
        int level = intent.getIntExtra("level", 0);
        int scale = intent.getIntExtra("scale", 0);
        // Integer division drops any fraction. For example, level 45 with scale 50 gives 45*100/50
        // = 90, and level 33 with scale 50 gives 66.
        int curLevel = level * 100 / scale;
        int lastLevel = StatusModel.getInstance().getBatteryLevel();
        AILog.d("BatteryChangeReceiver", "get battery change action voltage = " + curLevel, LogLevel.RELEASE);
        // Both values are ints, so the model is written on any change of at least one percent and
        // left alone when the percentage is the same.
        if (Math.abs(lastLevel - curLevel) >= 1) {
            StatusModel.getInstance().setBatteryLevel(curLevel);
        }
    }

    public void register(Context context) {
        if (context != null) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            // Battery-changed is a sticky broadcast, so after registration onReceive runs with the
            // latest state as well as on later changes.
            context.registerReceiver(this, filter);
        }
    }

    public void unregister(Context context) {
        if (context != null) {
            // Android throws IllegalArgumentException if this receiver is not registered on the
            // given context.
            context.unregisterReceiver(this);
        }
    }
}
