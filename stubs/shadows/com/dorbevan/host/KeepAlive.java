package com.dorbevan.host;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * Backend stand-in endpoint for the devices' keep-alive (api.carhud.example/service/device/keep_alive):
 * a registered device is recorded as alive now and the answer is status 2000 with the count of its
 * keep-alives; an unknown device answers 4004.
 */
final class KeepAlive implements Backend.Endpoint {

	@Override
	public Backend.Answer answer(Backend.Request request) throws IOException {
		Devices.Device device = Devices.of(request);
		try {
			if (device == null) {
				return Backend.Answer.json(new JSONObject().put("status", "4004").put("msg", "unknown device").toString());
			}
			synchronized (device) {
				device.aliveAt = System.currentTimeMillis();
				device.aliveCount++;
			}
			System.out.println("  backend: device " + device.id + " alive (" + device.aliveCount + ")");
			return Backend.Answer.json(new JSONObject().put("status", "2000").put("data", device.aliveCount).toString());
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}
}
