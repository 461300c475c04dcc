package com.dorbevan.host;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * Backend stand-in endpoint for the commands waiting for a device (api.carhud.example/service/device/hud_cmds):
 * a registered device gets status 2000 and its pending commands (queued by the host's `push`) as
 * "data", which are then handed out; an unknown device answers 4004.
 */
final class HudCommands implements Backend.Endpoint {

	@Override
	public Backend.Answer answer(Backend.Request request) throws IOException {
		Devices.Device device = Devices.of(request);
		try {
			if (device == null) {
				return Backend.Answer.json(new JSONObject().put("status", "4004").put("msg", "unknown device").toString());
			}
			JSONArray data = new JSONArray();
			for (String command : Devices.take(device)) {
				data.put(new JSONObject(command));
			}
			System.out.println("  backend: device " + device.id + " fetched " + data.length() + " command(s)");
			return Backend.Answer.json(new JSONObject().put("status", "2000").put("data", data).toString());
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}
}
