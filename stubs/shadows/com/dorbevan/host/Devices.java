package com.dorbevan.host;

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

	/** Takes the device's pending commands. */
	static synchronized List<String> take(Device device) {
		List<String> out = new ArrayList<String>(device.pending);
		device.pending.clear();
		return out;
	}
}
