package com.dorbevan.carrobot.bluetoothsync;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.dorbevan.carrobot.sds.SdsBrain;

public class BluetoothHelper {

    private boolean enabled = false;
    private boolean connected = false;
    private boolean initialized;
    private int lastState = Integer.MIN_VALUE;

    /**
     * Only the first call sets initialized; later calls return at once.
     */
    public void init(Context context, HelperListener listener) {
        if (!initialized) {
            initialized = true;
            // The link to the paired phone: each change of the adapter's connection state goes to
            // the dialog engine, which answers a call asked without the link with the call error.
            context.getApplicationContext().registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.STATE_DISCONNECTED);
                    if (state != lastState && (state == BluetoothAdapter.STATE_CONNECTED || state == BluetoothAdapter.STATE_DISCONNECTED)) {
                        lastState = state;
                        connected = state == BluetoothAdapter.STATE_CONNECTED;
                        SdsBrain.getInstance().sendBluetoothState(connected);
                    }
                }
            }, new IntentFilter(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED));
        }

    }

    public interface HelperListener {
    }
}
