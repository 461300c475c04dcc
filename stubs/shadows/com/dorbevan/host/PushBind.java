package com.dorbevan.host;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * Backend stand-in endpoint for the push binding (api.carhud.example/service/device/push_bind):
 * the body is the push service's binding ({type: bind|unbind, channelId, userId}); a registered
 * device keeps it (unbind drops it) and the answer is status 2000 with the device's "config": the
 * settings of carhud/device-config.tsv for the device's model (or for any model, "*"), which the
 * app's ConfigUpdater applies. An unknown device or a body that is no binding answers 4004.
 */
final class PushBind implements Backend.Endpoint {

	@Override
	public Backend.Answer answer(Backend.Request request) throws IOException {
		Devices.Device device = Devices.of(request);
		try {
			JSONObject binding = new JSONObject(request.body);
			if (device == null || !binding.has("type")) {
				return Backend.Answer.json(new JSONObject().put("status", "4004").put("msg", "unknown device").toString());
			}
			boolean bind = "bind".equals(binding.optString("type"));
			device.binding = bind ? binding.optString("channelId") + "/" + binding.optString("userId") : null;
			System.out.println("  backend: device " + device.id + (bind ? " push bound, channel " + device.binding : " push unbound"));
			JSONObject config = new JSONObject();
			String model = device.params.get("model");
			for (String[] f : DeviceRegistration.rows("carhud/device-config.tsv")) {
				if (f[0].equals("*") && !config.has(f[1]) || f[0].equals(model)) {
					config.put(f[1], f[2]);
				}
			}
			return Backend.Answer.json(new JSONObject().put("status", "2000").put("data", device.id)
					.put("config", config.toString()).toString());
		} catch (JSONException e) {
			return Backend.Answer.json("{\"status\":\"4004\",\"msg\":\"no binding\"}");
		}
	}
}
