package com.dorbevan.carrobot.bluetoothsync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorbevan.carrobot.service.UpdateResourceService;

public class BluetoothSyncContactFinishReceiver extends BroadcastReceiver {

    /**
     * The phone's address book was synced again: the contact resources are rebuilt from it.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, UpdateResourceService.class).setAction("com.quavador.action_res_all_update"));
    }
}
