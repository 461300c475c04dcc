package com.dorbevan.host;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The device service's records in the backend stand-in (api.carhud.example/service/device/*): each
 * device registered by its id (DeviceRegistration), its push binding (PushBind), the commands
 * waiting for it (HudCommands hands them out) and when it last reported alive (KeepAlive).
 */
final class Devices {

	static final class Device {
		final String id;
		final Map<String, String> params;
		String binding;
		long aliveAt;
		int aliveCount;
		final Deque<String> pending = new ArrayDeque<String>();

		Device(String id, Map<String, String> params) {
			this.id = id;
			this.params = params;
		}
	}

	private static final Map<String, Device> DEVICES = new LinkedHashMap<String, Device>();

	private Devices() {
	}

	/** The device of the request's deviceid, registered with the request's parameters; null without an id. */
	static synchronized Device register(Backend.Request request) {
		String id = request.param("deviceid", "");
		if (id.isEmpty()) {
			return null;
		}
		Device device = DEVICES.get(id);
		if (device == null) {
			device = new Device(id, new LinkedHashMap<String, String>(request.params));
			DEVICES.put(id, device);
		} else {
			device.params.putAll(request.params);
		}
		return device;
	}

	/** The known device of the request's deviceid, or null. */
	static synchronized Device of(Backend.Request request) {
		return DEVICES.get(request.param("deviceid", ""));
	}

	/** Queues a command (a hud_cmds item) for every registered device; the number of devices. */
	static synchronized int queue(String command) {
		for (Device device : DEVICES.values()) {
			device.pending.add(command);
		}
		return DEVICES.size();
	}

	/**
	 * Queues the place a user sent to the car from the phone's messenger for every registered
	 * device: a place of amap/pois.tsv (by name, or the first whose name contains the text) as a
	 * WX_LOCATION command with its label and coordinates, any other text as a WX_ADDRESS command.
	 */
	static int pushPlace(String text) throws IOException {
		JSONObject command = new JSONObject();
		try {
			String[] place = null;
			for (String[] f : DeviceRegistration.rows("amap/pois.tsv")) {
				if (f.length >= 6 && (f[0].equals(text) || place == null && f[0].contains(text))) {
					place = f;
				}
			}
			if (place == null) {
				command.put("hudCmdType", "WX_ADDRESS").put("data", text);
			} else {
				command.put("hudCmdType", "WX_LOCATION").put("data", new JSONObject().put("label", place[0])
						.put("latitude", Double.parseDouble(place[4])).put("longitude", Double.parseDouble(place[5])));
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		return queue(command.toString());
	}

	/** Queues a notice the service sends every registered device (HUD_NOTICE, spoken by the app). */
	static int pushNotice(String text) throws IOException {
		try {
			return queue(new JSONObject().put("hudCmdType", "HUD_NOTICE").put("data", text).toString());
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	/** The pass-through message the device service sends a device to have it report alive. */
	static String keepAliveMessage() {
		return "{\"hudCmdType\":\"KEEP_ALIVE\"}";
	}

	/** Takes the device's pending commands. */
	static synchronized List<String> take(Device device) {
		List<String> out = new ArrayList<String>(device.pending);
		device.pending.clear();
		return out;
	}
}
