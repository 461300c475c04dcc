package com.dorbevan.carrobot.bluetoothsync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BluetoothSyncContactFinishReceiver extends BroadcastReceiver {

    /**
     * Every intent received here is ignored; no state changes.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
