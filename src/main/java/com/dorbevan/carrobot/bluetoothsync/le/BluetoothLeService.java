/*
 * Owns the GATT connection to one remote and relays its events to BleInputDeviceManager as
 * package-limited broadcasts stamped with SENDER_TOKEN. A client binds, gets the instance through
 * LocalBinder and calls connect(address). gattCallback then broadcasts the connection, starts
 * service discovery, broadcasts its success and turns each notified or read characteristic into a
 * data broadcast. Battery level is the exception and goes to StatusModel instead. Unbinding closes
 * the GATT handle, and disconnect or close also clear the cached manager and adapter so the next
 * connect fetches them again.
 */
package com.dorbevan.carrobot.bluetoothsync.le;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.dorbevan.carrobot.model.StatusModel;

import java.util.UUID;

@SuppressLint("NewApi")
public class BluetoothLeService extends Service implements Runnable {
    /**
     * Holds the robot service UUID; broadcastCharacteristicData compares characteristic UUIDs
     * against it.
     */
    public final static UUID heartRateUuid = UUID.fromString(GattUuids.robotServiceUuid);
    static final String EXTRA_SENDER_TOKEN = "com.example.bluetooth.le.EXTRA_SENDER_TOKEN";
    /**
     * Drawn once per process when the class loads; the manager's receiver drops service-action
     * broadcasts that lack it.
     */
    static final String SENDER_TOKEN = UUID.randomUUID().toString();
    /**
     * Static fields outlive a single service instance, but bluetoothGatt does not, so the reuse
     * path in connect also needs a live GATT handle on the current instance.
     */
    public static String deviceAddress;
    public static int connectionState;
    public BluetoothGatt bluetoothGatt;
    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Each GATT event is turned into one of the string actions the manager's receiver listens for.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                connectionState = STATE_CONNECTED;
                broadcastAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
                Log.i("BluetoothLeHelper", "Connected to GATT server.");
                // Discovery runs after every connection, including automatic reconnects, so the
                // receiver re-enables notifications each time.
                bluetoothGatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                connectionState = STATE_DISCONNECTED;
                Log.i("BluetoothLeHelper", "Disconnected from GATT server.");
                broadcastAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
            } else if (newState == BluetoothProfile.STATE_DISCONNECTING) {
                Log.i("BluetoothLeHelper", "Disconnecting from GATT server.");
            } else if (newState == BluetoothProfile.STATE_CONNECTING) {
                Log.i("BluetoothLeHelper", "Connecting from GATT server.");
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery sends nothing, so no notifications are enabled for that
            // connection.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
            }
            Log.w("BluetoothLeHelper", "onServicesDiscovered received: " + status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic,
                                         int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastCharacteristicData("com.example.bluetooth.le.ACTION_DATA_AVAILABLE", characteristic);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            broadcastCharacteristicData("com.example.bluetooth.le.ACTION_DATA_AVAILABLE", characteristic);
        }
    };
    private final IBinder binder = new LocalBinder();

    private void broadcastAction(final String action) {
        sendAppBroadcast(new Intent(action));
    }

    private void sendAppBroadcast(final Intent intent) {
        // Limiting delivery to this package and adding the token is what lets the receiver accept
        // these broadcasts and reject same-named ones from other sources.
        intent.setPackage(getPackageName());
        intent.putExtra(EXTRA_SENDER_TOKEN, SENDER_TOKEN);
        sendBroadcast(intent);
    }

    /**
     * Battery level is read as an unsigned byte at offset 0 and stored without a broadcast. For
     * other characteristics, bytes 0x31 0x41 would give EXTRA_DATA "1A\n31 41", the bytes decoded
     * as text with the platform charset followed by their hex. A null or empty value still sends
     * the broadcast, but with no EXTRA_DATA.
     */
    private void broadcastCharacteristicData(final String action, final BluetoothGattCharacteristic characteristic) {
        if (UUID.fromString(GattUuids.batteryLevelUuid).equals(characteristic.getUuid())) {
            // the remote's battery level in percent, for the status bars
            StatusModel.getInstance().setInputDevBattery(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0));
            return;
        }
        int format;
        final Intent intent = new Intent(action);
        // For a characteristic with this UUID, property bit 0x01 picks a 16-bit or 8-bit unsigned
        // read at offset 1, and the number is sent as decimal text.
        if (heartRateUuid.equals(characteristic.getUuid())) {
            final int flag = characteristic.getProperties();
            if ((flag & 0x01) != 0) {
                format = BluetoothGattCharacteristic.FORMAT_UINT16;
                Log.d("BluetoothLeHelper", "Heart rate format UINT16.");
            } else {
                format = BluetoothGattCharacteristic.FORMAT_UINT8;
                Log.d("BluetoothLeHelper", "Heart rate format UINT8.");
            }
            final int heartRate = characteristic.getIntValue(format, 1);
            Log.d("BluetoothLeHelper", String.format("Received heart rate: %d", heartRate));
            intent.putExtra("com.example.bluetooth.le.EXTRA_DATA", String.valueOf(heartRate));
        } else {
            final byte[] data = characteristic.getValue();
            if (data != null && data.length > 0) {
                final StringBuilder stringBuilder = new StringBuilder(data.length);
                for (byte dataByte : data) {
                    stringBuilder.append(String.format("%02X ", dataByte));
                }
                intent.putExtra("com.example.bluetooth.le.EXTRA_DATA",
                        new String(data) + "\n" + stringBuilder.toString().trim());
                Log.i("BluetoothLeHelper",
                        "received BluetoothGattCharacteristic changed  data : " + new String(data) + " : " +
                                stringBuilder.toString()
                        .trim
                                ());
            }
        }
        sendAppBroadcast(intent);
    }

    @Override
    public void run() {

    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Closing here frees the GATT handle whenever the manager unbinds, for example when the
     * adapter turns off or it rebinds.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        close();
        return super.onUnbind(intent);
    }

    /**
     * The manager is cached across calls but the adapter is fetched again each time; returns false
     * if either cannot be obtained.
     */
    public boolean initialize() {
        // Get a reference to BluetoothAdapter through BluetoothManager.
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                Log.e("BluetoothLeHelper", "Unable to initialize BluetoothManager.");
                return false;
            }
        }
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            Log.e("BluetoothLeHelper", "Unable to obtain a BluetoothAdapter.");
            return false;
        }

        return true;
    }

    /**
     * Reuses the existing GATT handle when the address matches the last one and a handle is still
     * open; otherwise opens a new one with autoConnect set. Exceptions and Errors are logged and
     * give false. For example, after close() has nulled bluetoothGatt, connect with the same
     * address opens a new handle.
     */
    public boolean connect(final String address) {
        boolean state = true;
        try {
            initialize();
            if (bluetoothAdapter == null || address == null) {
                Log.w("BluetoothLeHelper", "BluetoothAdapter not initialized or unspecified address.");
                return false;
            }

            // Previously connected device.  Try to reconnect.
            if (deviceAddress != null && address.equals(deviceAddress) && bluetoothGatt != null) {
                Log.d("BluetoothLeHelper", "Tomas Trying to use an existing mBluetoothGatt for connection.");
                Log.i("BluetoothLeHelper", "mConnectionState : " + connectionState + " ; device : " + bluetoothGatt.getDevice());
                if (bluetoothGatt.getDevice() != null) {
                    try {
                        if (bluetoothGatt != null && bluetoothGatt.connect()) {
                            connectionState = STATE_CONNECTING;
                            return true;
                        } else {
                            return false;
                        }
                    } catch (Exception e) {
                        Log.i("BluetoothLeHelper", "Tomas connect e : " + e.toString());
                    }
                }
            }

            final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
            if (device == null) {
                Log.w("BluetoothLeHelper", "Device not found.  Unable to connect.");
                return false;
            }
            // autoConnect true lets the connection complete whenever the remote comes into range
            // instead of failing after a short attempt.
            bluetoothGatt = device.connectGatt(this, true, gattCallback);
            Log.d("BluetoothLeHelper", "GATT to create a connection.mBluetoothGatt:" + bluetoothGatt);
            deviceAddress = address;
            connectionState = STATE_CONNECTING;
        } catch (Exception e) {
            e.printStackTrace();
            state = false;
            Log.e("BluetoothLeHelper", "connect address:" + address + " exception:" + e.getMessage());
        } catch (Error e) {
            e.printStackTrace();
            state = false;
            Log.e("BluetoothLeHelper", "connect address:" + address + " error:" + e.getMessage());
        }
        return state;
    }

    /**
     * Closes right after disconnecting, so no disconnect callback should be expected from this
     * handle; the next connect always creates a new one.
     */
    public void disconnect() {
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            Log.w("BluetoothLeHelper", "BluetoothAdapter not initialized");
            return;
        }
        bluetoothGatt.disconnect();
        bluetoothGatt.close();
        bluetoothGatt = null;
        bluetoothManager = null;
        bluetoothAdapter = null;
        Log.d("BluetoothLeHelper", "GATT to disconnect a connection.mBluetoothGatt:" + bluetoothGatt);
    }

    /**
     * Unlike disconnect, works without an adapter and swallows errors from close.
     */
    public void close() {
        if (bluetoothGatt != null) {
            try {
                bluetoothGatt.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            bluetoothGatt = null;
            bluetoothManager = null;
            bluetoothAdapter = null;
            Log.d("BluetoothLeHelper", "GATT to close a connection.mBluetoothGatt:" + bluetoothGatt);
        }
    }


    /**
     * Only usable inside the same process; it hands back this service instance.
     */
    public class LocalBinder extends Binder {
        BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }
}
