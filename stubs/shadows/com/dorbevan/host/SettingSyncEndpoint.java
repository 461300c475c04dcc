package com.dorbevan.host;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Stand-in for the device settings service (POST lite.vendor.example/service/device/common,
 * SettSyncRequest): the body is a JSON array of {functionCode, data}; functionCode 8007 carries the
 * device's whole state ({setTraffic, setDog}), 3001 single switches. Each device (the deviceid of
 * the query) keeps its settings for the life of the server; the answer is {"status":"2000","data":
 * the stored settings}. No deviceid: status 4000; a body that is not a JSON array: 4007; an unknown
 * functionCode: 4001.
 */
public final class SettingSyncEndpoint implements Backend.Endpoint {

	private static final Map<String, JSONObject> DEVICES = new HashMap<String, JSONObject>();

	/** What the service keeps for a device (null before its first sync), as the start prints it. */
	public static JSONObject settingsOf(String device) {
		synchronized (DEVICES) {
			return DEVICES.get(device);
		}
	}

	@Override
	public Backend.Answer answer(Backend.Request request) {
		String device = request.param("deviceid", "");
		if (device.isEmpty()) {
			return Backend.Answer.json("{\"status\":\"4000\",\"message\":\"no deviceid\"}");
		}
		JSONArray messages;
		try {
			messages = new JSONArray(request.body);
		} catch (JSONException e) {
			return Backend.Answer.json("{\"status\":\"4007\",\"message\":\"body is not a JSON array\"}");
		}
		synchronized (DEVICES) {
			JSONObject stored = DEVICES.get(device);
			JSONObject settings = stored == null ? new JSONObject() : stored;
			try {
				for (int i = 0; i < messages.length(); i++) {
					JSONObject message = messages.getJSONObject(i);
					int code = message.optInt("functionCode");
					if (code != 8007 && code != 3001) {
						return Backend.Answer.json("{\"status\":\"4001\",\"message\":\"unknown functionCode " + code + "\"}");
					}
					JSONObject data = message.optJSONObject("data");
					if (code == 8007) {
						settings = new JSONObject();
					}
					for (Iterator<String> keys = data == null ? null : data.keys(); keys != null && keys.hasNext(); ) {
						String key = keys.next();
						settings.put(key, data.get(key));
					}
				}
				DEVICES.put(device, settings);
				System.out.println("  settings sync: device " + device + " stored " + settings);
				return Backend.Answer.json(new JSONObject().put("status", "2000").put("data", settings).toString());
			} catch (JSONException e) {
				return Backend.Answer.json("{\"status\":\"4007\",\"message\":\"" + e.getMessage().replace("\"", "'") + "\"}");
			}
		}
	}
}
