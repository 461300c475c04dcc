package com.dorbevan.carrobot.bluetoothsync;

import android.content.Context;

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


        }

    }

    public interface HelperListener {
    }
}
