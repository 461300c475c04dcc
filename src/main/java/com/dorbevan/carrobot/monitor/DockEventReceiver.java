/*
 * Starts the splash activity when the device is put in a car dock and one particular package is
 * not installed. Dock broadcasts for other states, or with that package present, start nothing.
 */
package com.dorbevan.carrobot.monitor;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorbevan.aibase.phone.DeviceUtil;
import com.dorbevan.carrobot.activity.SplashActivity;

public class DockEventReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent.getAction().equals(Intent.ACTION_DOCK_EVENT)) {
            // A missing state extra gives -1, which is not the undocked value, so docked is true
            // but car is false and nothing starts.
            int state = intent.getIntExtra(Intent.EXTRA_DOCK_STATE, -1);

            boolean docked = (state != Intent.EXTRA_DOCK_STATE_UNDOCKED);

            boolean car = (state == Intent.EXTRA_DOCK_STATE_CAR);

            boolean carrobot_installed = DeviceUtil.isAPKAvilible(context,
                    "com.lenovo.carrobot");
            if (docked && car && !carrobot_installed) {
                try {
                    {
                        Intent start_intent = new Intent(context, SplashActivity.class);
                        // NEW_TASK is required because a receiver's context is not an activity.
                        start_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(start_intent);
                    }
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
