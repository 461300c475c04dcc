package com.dorbevan.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dorbevan.carrobot.bluetoothsync.le.GattUuids;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.UUID;

/**
 * Stand-in for the C2-RC Bluetooth LE remote control, a device near the head unit, given to
 * Robolectric's Bluetooth. While the app scans, the remote advertises (each LE scan callback sees
 * it); a GATT connection to it links, and discovery finds its key service (GattUuids.robotServiceUuid)
 * with the notifying key characteristic (keyEventCharUuid). A key press notifies the characteristic
 * with the key's byte: LEFT 'P', RIGHT 'O', ENTER '(', DOWN 'Q', and the back key 'R', which the
 * app reads as UP (two presses: UP's double press); BACK and UP press that same key. Its battery
 * service (the standard Battery Level characteristic) notifies the level set in percent. Switched
 * off (or out of reach), its link drops and it neither advertises nor links until it is on again.
 */
public class RemoteControl {
	public static final String NAME = "C2-RC-01";
	public static final String ADDRESS = "C2:00:00:00:00:01";
	private static final long TICK_MS = 500;

	private final BluetoothAdapter adapter;
	private final BluetoothDevice device;
	private final BluetoothGattCharacteristic keys;
	private final BluetoothGattService service;
	private final BluetoothGattCharacteristic batteryLevel;
	private final BluetoothGattService battery;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean on;

	public RemoteControl() {
		adapter = ((BluetoothManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		device = adapter.getRemoteDevice(ADDRESS);
		service = new BluetoothGattService(UUID.fromString(GattUuids.robotServiceUuid),
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		keys = new BluetoothGattCharacteristic(UUID.fromString(GattUuids.keyEventCharUuid),
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
		keys.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(GattUuids.clientConfigUuid),
				BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(keys);
		battery = new BluetoothGattService(UUID.fromString(GattUuids.batteryServiceUuid),
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		batteryLevel = new BluetoothGattCharacteristic(UUID.fromString(GattUuids.batteryLevelUuid),
				BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
				BluetoothGattCharacteristic.PERMISSION_READ);
		batteryLevel.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(GattUuids.clientConfigUuid),
				BluetoothGattDescriptor.PERMISSION_WRITE));
		battery.addCharacteristic(batteryLevel);
	}

	/** Bluetooth on, the remote switched on: it advertises while scanned for and accepts a link. */
	public void switchOn() {
		on = true;
		shadowOf(adapter).setEnabled(true);
		ShadowBluetoothDevice d = shadowOf(device);
		d.setName(NAME);
		d.setType(BluetoothDevice.DEVICE_TYPE_LE);
		handler.post(new Runnable() {
			@Override
			public void run() {
				tick();
				handler.postDelayed(this, TICK_MS);
			}
		});
	}

	private void tick() {
		if (!on) {
			return;
		}
		for (BluetoothAdapter.LeScanCallback scan : shadowOf(adapter).getLeScanCallbacks()) {
			scan.onLeScan(device, -50, new byte[0]);
		}
		for (BluetoothGatt gatt : shadowOf(device).getBluetoothGatts()) {
			ShadowBluetoothGatt g = shadowOf(gatt);
			if (!g.isClosed() && !g.isConnected() && g.getGattCallback() != null) {
				g.addDiscoverableService(service);
				g.allowCharacteristicNotification(keys);
				g.addDiscoverableService(battery);
				g.allowCharacteristicNotification(batteryLevel);
				System.out.println("host: remote " + NAME + " linked");
				g.notifyConnection(ADDRESS);
			}
		}
	}

	/** Off: the linked app's link drops and the remote is silent; on: it advertises and links again. */
	public void link(boolean on) {
		this.on = on;
		for (BluetoothGatt gatt : on ? new BluetoothGatt[0] : shadowOf(device).getBluetoothGatts().toArray(new BluetoothGatt[0])) {
			ShadowBluetoothGatt g = shadowOf(gatt);
			if (g.isConnected() && !g.isClosed()) {
				System.out.println("host: remote " + NAME + " link dropped");
				g.notifyDisconnection(ADDRESS);
			}
		}
	}

	/** A press of the key named LEFT, RIGHT, UP, DOWN, ENTER or BACK; false when no app is linked. */
	public boolean press(String key) {
		byte b;
		switch (key) {
			case "LEFT": b = 'P'; break;
			case "RIGHT": b = 'O'; break;
			case "ENTER": b = '('; break;
			case "DOWN": b = 'Q'; break;
			case "UP":
			case "BACK": b = 'R'; break;
			default: throw new IllegalArgumentException("no key " + key);
		}
		keys.setValue(new byte[] {b});
		return notifyLinked(keys);
	}

	/** The remote's battery level changes to percent (0-100): it notifies the linked app; false when none is. */
	public boolean battery(int percent) {
		batteryLevel.setValue(percent, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
		return notifyLinked(batteryLevel);
	}

	private boolean notifyLinked(BluetoothGattCharacteristic characteristic) {
		boolean sent = false;
		for (BluetoothGatt gatt : shadowOf(device).getBluetoothGatts()) {
			ShadowBluetoothGatt g = shadowOf(gatt);
			if (g.isConnected() && !g.isClosed()) {
				g.getGattCallback().onCharacteristicChanged(gatt, characteristic);
				sent = true;
			}
		}
		return sent;
	}
}
