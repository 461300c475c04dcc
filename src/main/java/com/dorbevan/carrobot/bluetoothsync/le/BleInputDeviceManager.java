/*
 * Finds a BLE remote control whose advertised name starts with "C2-RC", connects to it through
 * BluetoothLeService, and turns that service's broadcasts into RemoteKeyEvent posts on the
 * EventBus and calls on a ConnectionListener. scanLeDevice starts a legacy LE scan with a timeout
 * on the main-looper handler. leScanCallback stops the scan at the first matching device, stores
 * its address in the shared BleServiceConnection and binds the service, whose onServiceConnected
 * calls connect. register must run before any of this is useful: its receiver enables key-event
 * and battery notifications once services are discovered, forwards key data, and restarts scanning
 * or unbinds when the adapter turns on or off.
 */
package com.dorbevan.carrobot.bluetoothsync.le;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.carrobot.LauncherApplication;
import com.dorbevan.carrobot.event.RemoteKeyEvent;

import de.greenrobot.event.EventBus;

import java.util.List;
import java.util.UUID;

@TargetApi(21)
public class BleInputDeviceManager {
    /**
     * Set by BleServiceConnection.onServiceConnected and null until the first bind completes; the
     * services-discovered branch does nothing while it is null.
     */
    private BluetoothLeService bleService;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * True from a started scan until it is stopped; scanTimeoutTask and leScanCallback both check
     * it, so a timeout or scan result arriving after a stop does nothing.
     */
    private boolean scanning;
    /**
     * Bound to the main looper, so scanTimeoutTask runs on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private BroadcastReceiver receiver;
    /**
     * Starts as the application context and is replaced by the caller's application context on
     * every register call, even a repeated one.
     */
    private Context context = LauncherApplication.getAppContext();
    /**
     * Never reset, so the receiver is registered at most once per instance.
     */
    private boolean registered;
    
    /**
     * Lets the first key-data broadcast count as a connection when the services-discovered path
     * has not already marked one.
     */
    private boolean inputConnected = false;
    /**
     * -1 until the first connect or disconnect, reset to 0 by both, incremented per data
     * broadcast, and only used in logs.
     */
    private int receivedKeyCount = -1;
    private long connectedTime = 0 ;
    /**
     * Despite its name, set when a matching device is found in onLeScan, not when the scan starts;
     * both timestamps are only used in latency logs.
     */
    private long scanStartTime = 0 ;

    /**
     * Posted for 30750 ms whenever a scan starts. Clearing scanning before calling
     * scanLeDevice(false) keeps the check from passing twice; the stop also removes any pending
     * copy of this task before the timeout event is posted.
     */
    private Runnable scanTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (scanning) {
                scanning = false;
                scanLeDevice(false); 
                EventBus.getDefault().post(new RemoteKeyEvent("scan_input_device_timeout"));
            }
        }
    };

    /**
     * Called from the receiver: onConnected on the first successful notification setup or key data
     * after a connect, and onDisconnected on every GATT disconnect broadcast.
     */
    public interface ConnectionListener {
        void onConnected();
        void onDisconnected();
    }

    /**
     * Returns false without scanning when there is no context, when the SDK is below 18, when
     * there is no adapter (posting scan_input_device_not_support), or when enabling while the
     * adapter is off (posting scan_input_device_bluetooth_disenable); otherwise returns true.
     * Stopping always calls stopLeScan, even when no scan is running.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public boolean scanLeDevice(final boolean enable) {
        if (context == null) {
            return false;
        }
        AILog.e("BluetoothLeHelper", "scanLeDevice enable:" + enable);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return false;
        } else {
            // The adapter is fetched once and cached for later calls.
            if (bluetoothAdapter == null) {
                final BluetoothManager bluetoothManager =
                        (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
                bluetoothAdapter = bluetoothManager.getAdapter();
            }
        }
        if (bluetoothAdapter == null) {
            EventBus.getDefault().post(new RemoteKeyEvent("scan_input_device_not_support"));
            return false;
        }

        // A second enable first stops the running scan and its timeout, so each enable gets a
        // fresh 30750 ms window and only one timeout is ever pending.
        if (enable && scanning) {
            handler.removeCallbacks(scanTimeoutTask);
            scanning = false;
            bluetoothAdapter.stopLeScan(leScanCallback);
        }
        if (enable) {
            final boolean adapterEnabled = bluetoothAdapter.isEnabled();
            if (!adapterEnabled) {
                EventBus.getDefault().post(new RemoteKeyEvent("scan_input_device_bluetooth_disenable"));
                AILog.e("BluetoothLeHelper", "scanLeDevice enable:false");
                return false;
            }
        }
        if (enable) {
            // The timeout is queued before the scan starts, so a result that arrives immediately
            // can still cancel it through scanLeDevice(false).
            handler.postDelayed(scanTimeoutTask, 30750L);
            scanning = true;
            bluetoothAdapter.startLeScan(leScanCallback);
        } else {
            handler.removeCallbacks(scanTimeoutTask);
            scanning = false;
            bluetoothAdapter.stopLeScan(leScanCallback);
        }
        return true;
    }

    /**
     * The four string actions must match the ones BluetoothLeService broadcasts; adapter state
     * changes are added so the receiver can restart or stop when Bluetooth is toggled.
     */
    private static IntentFilter createIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        return intentFilter;
    }

    /**
     * Only the listener from the first call is captured by the receiver; later calls just update
     * context and return.
     */
    public void register(Context ctx, final ConnectionListener listener) {
        context = ctx.getApplicationContext();
        if (registered) {
            return;
        }
        registered = true;

        IntentFilter intentFilter = createIntentFilter();
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                final String action = intent.getAction();
                AILog.d("BluetoothLeHelper", "action: " + action);
                // Service actions are accepted only when they carry SENDER_TOKEN, which
                // BluetoothLeService draws at random once per process, so same-named broadcasts
                // from elsewhere are dropped; adapter state changes need no token.
                if (!BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)
                        && !BluetoothLeService.SENDER_TOKEN.equals(
                                intent.getStringExtra(BluetoothLeService.EXTRA_SENDER_TOKEN))) {
                    return;
                }
                if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                    // Nothing to do until the services have been discovered.
                } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                    inputConnected = false;
                    receivedKeyCount = 0;
                    if (listener != null) {
                        listener.onDisconnected();
                    }
                    EventBus.getDefault().post(new RemoteKeyEvent("scan_input_device_diconnected"));
                } else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                    if (bleService != null) {
                        // Success here means notifications on the key-event characteristic were
                        // switched on; the battery characteristic is enabled only after that and
                        // its own result is ignored.
                        boolean enabled = enableNotification(bleService.bluetoothGatt,
                                UUID.fromString(GattUuids.robotServiceUuid),
                                UUID.fromString(GattUuids.keyEventCharUuid));
                        if (enabled) {
                            // the remote's battery level (its low-battery icon) comes as a notification too
                            enableNotification(bleService.bluetoothGatt, UUID.fromString(GattUuids.batteryServiceUuid),
                                    UUID.fromString(GattUuids.batteryLevelUuid));
                            // Stops the scan and its timeout so scan_input_device_timeout cannot
                            // be posted after a connection.
                            scanLeDevice(false);
                            inputConnected = true;
                            RemoteKeyEvent evt = new RemoteKeyEvent("scan_input_device_connected");
                            if (listener != null) {
                                listener.onConnected();
                                // connectedTime is only updated when a listener is present.
                                connectedTime = System.currentTimeMillis();
                            }
                            EventBus.getDefault().post(evt);
                            receivedKeyCount = 0 ;
                        }else{
                            // bindService unbinds first when already bound and then binds again,
                            // so a fresh connect to the stored address follows through
                            // onServiceConnected.
                            bindService();
                            receivedKeyCount = 0 ;
                            EventBus.getDefault().post(new RemoteKeyEvent("scan_input_device_diconnected"));
                        }
                        AILog.i("BluetoothLeHelper", "enableNotification : " + enabled);
                    }
                } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                    AILog.i("BluetoothLeHelper", "----------------ACTION_DATA_CHANGED-----------------\n");
                    // Key data arriving without the services-discovered success path, for example
                    // after an automatic reconnect, still triggers the full connected sequence
                    // once.
                    if (!inputConnected) {
                        scanLeDevice(false);
                        inputConnected = true;
                        RemoteKeyEvent evt = new RemoteKeyEvent("scan_input_device_connected");
                        if (listener != null) {
                            listener.onConnected();
                            connectedTime = System.currentTimeMillis();
                        }
                        EventBus.getDefault().post(evt);
                        receivedKeyCount = 0 ;
                    }
                    receivedKeyCount++ ;
                    // Holds whatever BluetoothLeService put in EXTRA_DATA, usually the raw bytes
                    // as text, a newline, then their hex; it is posted as the event name unchanged
                    // and may be null.
                    final String data = intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA");
                    RemoteKeyEvent evt = new RemoteKeyEvent(data);
                    EventBus.getDefault().post(evt);
                    AILog.e("BluetoothLeHelper", "data available command:" + data);
                    AILog.e("BluetoothLeHelper", "ReceiveBleKeyCount = " + receivedKeyCount + "次");
                    AILog.e("BluetoothLeHelper", "receiveFirstKeyTime-scanBleTime="+(System.currentTimeMillis() - scanStartTime) + "ms") ;
                    AILog.e("BluetoothLeHelper", "receiveFirstKeyTime-connectedBleTime="+(System.currentTimeMillis() - connectedTime) + "ms") ;
                    AILog.i("BluetoothLeHelper", "----------------ACTION_DATA_CHANGED-----------------\n");
                } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                    AILog.i("BluetoothLeHelper", "----------------ACTION_STATE_CHANGED-----------------\n");
                    // A missing state reads as BluetoothAdapter.ERROR and matches neither branch
                    // below.
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    AILog.i("BluetoothLeHelper", "state changed state : " + state + ",serviceConnection:" + serviceConnection);
                    if (state == BluetoothAdapter.STATE_ON) {
                        EventBus.getDefault().post(new RemoteKeyEvent("scan_input_device_bluetooth_enable"));
                        // On API 21 or later a scan is restarted; on older versions the existing
                        // connection is rebound instead, which only does anything if
                        // leScanCallback created serviceConnection earlier.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            scanLeDevice(true);
                            AILog.w("BluetoothLeHelper", "STATE_ON scanLeDevice");
                        }else {
                            bindService() ;
                            AILog.w("BluetoothLeHelper","STATE_ON bindBLeService,service:"
                                    + String.valueOf(serviceConnection));
                        }
                    } else if (state == BluetoothAdapter.STATE_OFF) {
                        scanLeDevice(false);
                        // Unbinding makes the service's onUnbind close its GATT connection.
                        unbindService();
                        AILog.w("BluetoothLeHelper", "STATE_OFF unbindService : ");
                    }
                    AILog.i("BluetoothLeHelper", "-----------------ACTION_STATE_CHANGED----------------\n");
                }
            }
        };
        ctx.registerReceiver(receiver, intentFilter);
        AILog.i("BluetoothLeHelper", "BluetoothConnectReceiver register");
    }

    /**
     * Returns false when the service or the characteristic is missing; otherwise returns the
     * result of setCharacteristicNotification. The result of each descriptor write is not checked.
     */
    private boolean enableNotification(BluetoothGatt gatt, UUID serviceUid, UUID characteristicUuid) {
        boolean enabled = false;
        BluetoothGattService service = gatt.getService(serviceUid);
        if (service == null) {
            return false;
        }
        BluetoothGattCharacteristic characteristic = findCharacteristic(service, characteristicUuid);
        if (characteristic == null) {
            return false;
        }

        enabled = gatt.setCharacteristicNotification(characteristic, true);
        if (enabled) {
            for (BluetoothGattDescriptor descriptor : characteristic.getDescriptors()) {
                // The literal is the standard Client Characteristic Configuration descriptor, the
                // same string as GattUuids.clientConfigUuid; writing it tells the remote to start
                // sending.
                if (descriptor == null
                        || !UUID.fromString("00002902-0000-1000-8000-00805f9b34fb").equals(descriptor.getUuid())) {
                    continue;
                }
                // Notify takes priority: a characteristic with both properties gets
                // ENABLE_NOTIFICATION_VALUE.
                if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                } else if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                }
                gatt.writeDescriptor(descriptor);
            }
        }
        return enabled;
    }

    /**
     * Two passes make a notify-capable match win over an indicate-capable one with the same UUID.
     * A characteristic with the right UUID but neither property is never returned, so
     * enableNotification reports false for it.
     */
    private BluetoothGattCharacteristic findCharacteristic(BluetoothGattService service, UUID characteristicUuid) {
        BluetoothGattCharacteristic characteristic = null;
        List<BluetoothGattCharacteristic> charasList = service.getCharacteristics();
        for (BluetoothGattCharacteristic chara : charasList) {
            if ((chara.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                if (characteristicUuid.equals(chara.getUuid())) {
                    characteristic = chara;
                    break;
                }
            }
        }
        if (characteristic != null) {
            return characteristic;
        }
        for (BluetoothGattCharacteristic chara : charasList) {
            if ((chara.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
                if (characteristicUuid.equals(chara.getUuid())) {
                    characteristic = chara;
                    break;
                }
            }
        }

        return characteristic;
    }

    /**
     * Only the first device named with the prefix seen while scanning is used, because
     * scanLeDevice(false) clears scanning before any later result is checked.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            if (device == null) {
                return;
            }
            String deviceName = device.getName();
            String macAddress = device.getAddress();

            AILog.i("BluetoothLeHelper", " onLeScan deviceName: " + deviceName + ",macAddress:" + macAddress);
            if (!TextUtils.isEmpty(deviceName) && deviceName.startsWith("C2-RC")) {
                if (scanning) {
                    
                    scanLeDevice(false);
                    // One connection object is created and reused with its address updated, so
                    // unbindService always passes the same ServiceConnection that bindService
                    // registered.
                    if (serviceConnection == null) {
                        serviceConnection = new BleServiceConnection(macAddress);
                    }
                    scanStartTime =  System.currentTimeMillis() ;
                    serviceConnection.setDeviceAddress(macAddress);
                    bindService();
                }
            }
        }
    };

    private BleServiceConnection serviceConnection;

    /**
     * Carries the target address from the scan callback to onServiceConnected.
     */
    class BleServiceConnection implements ServiceConnection {
        private String deviceAddress;

        public BleServiceConnection(String address) {
            deviceAddress = address;
        }

        public void setDeviceAddress(String address) {
            deviceAddress = address;
        }

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The cast works only because the service is bound in-process and returns its
            // LocalBinder.
            bleService = ((BluetoothLeService.LocalBinder) service).getService();
            if (!bleService.initialize()) {
                AILog.e("BluetoothLeHelper", "service unable to initialize Bluetooth");
            }
            // connect is tried even when initialize failed, since connect calls initialize again
            // and reports failure itself.
            boolean connectSuccess = bleService.connect(deviceAddress);
            AILog.e("BluetoothLeHelper", "service connect ble device:" + connectSuccess + ",address:" + deviceAddress);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Runs when the service connection is lost unexpectedly; it drops the GATT link of the
            // last known service instance.
            if (bleService != null) {
                bleService.disconnect();
            }
            AILog.e("BluetoothLeHelper", "service disconnect ble device");
        }
    }

    /**
     * Set after each bind request whether or not bindService succeeded, and cleared only by an
     * unbind that does not throw.
     */
    private boolean serviceBound = false;

    /**
     * Does nothing while context or serviceConnection is null, so a call before any device was
     * found binds nothing.
     */
    private void bindService() {
        if (serviceBound) {
            AILog.w("BluetoothLeHelper", "bindBLeService already bind...");
            unbindService();
        }

        if (context != null && serviceConnection != null) {
            Intent gattServiceIntent = new Intent(context, BluetoothLeService.class);
            boolean bound = context.bindService(gattServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            AILog.w("BluetoothLeHelper", "bindBLeService b:" + bound);

            serviceBound = true;
        }
    }

    private void unbindService() {
        if (context != null && serviceConnection != null) {
            try {
                // Exceptions, such as unbinding a connection that is not bound, are printed and
                // leave serviceBound unchanged.
                context.unbindService(serviceConnection);
                serviceBound = false;
                AILog.d("BluetoothLeHelper", "unBindBLeService");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
