package com.dorbevan.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import org.robolectric.Robolectric;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the phone paired with the car, as the device's system shows it to the app: its
 * address book (stubs/resources/contacts/contacts.tsv) through the contacts provider, and its calls
 * through the telephony call state (TelephonyManager listeners and PHONE_STATE broadcasts). It
 * dials the number of an ACTION_CALL intent, rings for `ring NUMBER`, answers on the headset key
 * (the app's HEADSETHOOK broadcast),
 * hangs up on TelecomManager.endCall, and a ring nobody answers stops after RING_MS (a missed call);
 * `phone off|on` drops or restores its Bluetooth link to the car.
 */
public final class Phone {

	static final long RING_MS = 20000;
	private static final String SYNC_RECEIVER = "com.dorbevan.carrobot.bluetoothsync.BluetoothSyncContactFinishReceiver";
	/** The phone of the running host, which the TelecomManager stand-in hangs up. */
	static Phone current;
	/** Rows of the address book: contact id, name, number, type. */
	private static final List<String[]> BOOK = new ArrayList<>();

	private final Application app;
	private final Handler main = new Handler(Looper.getMainLooper());
	private int state = TelephonyManager.CALL_STATE_IDLE;
	private String number = "";
	private String dialled;
	private int seenBroadcasts;
	private final Runnable unanswered = new Runnable() {
		@Override
		public void run() {
			System.out.println("host: phone: nobody answered " + number);
			report(TelephonyManager.CALL_STATE_IDLE, number);
		}
	};

	Phone(Application app) {
		this.app = app;
		current = this;
		synchronized (BOOK) {
			BOOK.clear();
			BOOK.addAll(read("contacts/contacts.tsv"));
		}
		Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
	}

	/** A number saved on the phone (a new contact, or another number of one), then synced to the car. */
	public void addContact(String name, String number) {
		synchronized (BOOK) {
			String id = String.valueOf(BOOK.size() + 1);
			for (String[] row : BOOK) {
				if (row[1].equals(name)) {
					id = row[0];
				}
			}
			BOOK.add(new String[]{id, name, number, "2"});
		}
		System.out.println("host: phone: contact " + name + " " + number + " saved, address book synced");
		app.sendBroadcast(new Intent().setClassName(app.getPackageName(), SYNC_RECEIVER));
	}

	/** The phone dials (the app's ACTION_CALL): NEW_OUTGOING_CALL, then the call is off hook. */
	void dial(String number) {
		System.out.println("host: phone dials " + number);
		dialled = number;
		app.sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number), null);
		shadowOf(Looper.getMainLooper()).idle();
		report(TelephonyManager.CALL_STATE_OFFHOOK, number);
	}

	/**
	 * The headset key's broadcasts the app sent (CallUtils' HEADSETHOOK): the phone answers a ring on
	 * the key's release. Returns whether there were any.
	 */
	boolean takeKeys() {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		boolean any = false;
		for (; seenBroadcasts < sent.size(); seenBroadcasts++) {
			Intent intent = sent.get(seenBroadcasts);
			KeyEvent key = Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction()) ? intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT) : null;
			if (key != null && key.getKeyCode() == KeyEvent.KEYCODE_HEADSETHOOK) {
				any = true;
				if (key.getAction() == KeyEvent.ACTION_UP) {
					answer();
				}
			}
		}
		return any;
	}

	/** The phone's Bluetooth link to the car drops or comes back: the adapter's connection state broadcast. */
	public void link(boolean on) {
		System.out.println("host: phone " + (on ? "linked to" : "unlinked from") + " the car");
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)
				.putExtra(BluetoothAdapter.EXTRA_PREVIOUS_CONNECTION_STATE, on ? BluetoothAdapter.STATE_DISCONNECTED : BluetoothAdapter.STATE_CONNECTED)
				.putExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, on ? BluetoothAdapter.STATE_CONNECTED : BluetoothAdapter.STATE_DISCONNECTED));
	}

	/** The number the phone dialled last, null before the first call. */
	public String dialled() {
		return dialled;
	}

	/** A call comes in from number. */
	public void ring(String number) {
		System.out.println("host: phone rings: " + number);
		report(TelephonyManager.CALL_STATE_RINGING, number);
		main.postDelayed(unanswered, RING_MS);
	}

	/** The other side hangs up (or the phone's own screen does): the call, or the ring, ends. */
	public boolean hangUp() {
		if (state == TelephonyManager.CALL_STATE_IDLE) {
			return false;
		}
		System.out.println("host: phone: call with " + number + " ended");
		report(TelephonyManager.CALL_STATE_IDLE, number);
		return true;
	}

	private void answer() {
		if (state == TelephonyManager.CALL_STATE_RINGING) {
			System.out.println("host: phone answers " + number);
			report(TelephonyManager.CALL_STATE_OFFHOOK, number);
		}
	}

	private void report(int newState, String newNumber) {
		main.removeCallbacks(unanswered);
		state = newState;
		number = newNumber;
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setCallState(newState, newNumber);
		String extra = newState == TelephonyManager.CALL_STATE_RINGING ? TelephonyManager.EXTRA_STATE_RINGING
				: newState == TelephonyManager.CALL_STATE_OFFHOOK ? TelephonyManager.EXTRA_STATE_OFFHOOK : TelephonyManager.EXTRA_STATE_IDLE;
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, extra).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, newNumber));
	}

	private static List<String[]> read(String resource) {
		List<String[]> rows = new ArrayList<>();
		try (InputStream in = Phone.class.getClassLoader().getResourceAsStream(resource)) {
			BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
			for (String line; (line = r.readLine()) != null; ) {
				if (!line.startsWith("#") && line.split("\t").length == 4) {
					rows.add(line.split("\t"));
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return rows;
	}

	/** The contacts provider (authority com.android.contacts): the phone rows of the address book. */
	public static class Contacts extends ContentProvider {

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			if (!uri.toString().startsWith(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.toString())) {
				return null;
			}
			String[] columns = projection != null ? projection : new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
					ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER,
					ContactsContract.CommonDataKinds.Phone.TYPE};
			MatrixCursor cursor = new MatrixCursor(columns);
			synchronized (BOOK) {
				for (String[] row : BOOK) {
					Object[] values = new Object[columns.length];
					for (int i = 0; i < columns.length; i++) {
						values[i] = value(columns[i], row);
					}
					cursor.addRow(values);
				}
			}
			return cursor;
		}

		private static Object value(String column, String[] row) {
			switch (column) {
				case ContactsContract.CommonDataKinds.Phone.CONTACT_ID:
					return Long.parseLong(row[0]);
				case ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME:
					return row[1];
				case ContactsContract.CommonDataKinds.Phone.NUMBER:
					return row[2];
				case ContactsContract.CommonDataKinds.Phone.TYPE:
					return Integer.parseInt(row[3]);
				case ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER:
					return 1;
				default:
					return null;
			}
		}

		@Override
		public String getType(Uri uri) {
			return ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			throw new UnsupportedOperationException("the car does not write the phone's contacts");
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			throw new UnsupportedOperationException("the car does not write the phone's contacts");
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			throw new UnsupportedOperationException("the car does not write the phone's contacts");
		}
	}
}
