package com.dorbevan.host;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Backend stand-in endpoint for device registration (api.carhud.example/service/device/generate):
 * registers the device by the common parameters it sends (deviceid, model, ver, ...) and answers
 * status 2000 with the operation items of carhud/market.tsv ("market": their show window placed
 * around the time of the request, their media served by OperationMedia) and the WeChat view ids of
 * carhud/wx-res-ids.tsv ("phoneWxConf"). Without a deviceid it answers status 4001.
 */
final class DeviceRegistration implements Backend.Endpoint {

	@Override
	public Backend.Answer answer(Backend.Request request) throws IOException {
		Devices.Device device = Devices.register(request);
		JSONObject out = new JSONObject();
		try {
			if (device == null) {
				return Backend.Answer.json(out.put("status", "4001").put("msg", "no deviceid").toString());
			}
			System.out.println("  backend: device " + device.id + " registered (" + request.param("model", "?")
					+ ", app " + request.param("ver", "?") + ")");
			out.put("status", "2000");
			out.put("market", market(request.host, System.currentTimeMillis()));
			JSONArray wx = new JSONArray();
			for (String[] f : rows("carhud/wx-res-ids.tsv")) {
				wx.put(new JSONObject().put("vc", f[0]).put("id", f[1]));
			}
			out.put("phoneWxConf", wx);
		} catch (JSONException e) {
			throw new IOException(e);
		}
		return Backend.Answer.json(out.toString());
	}

	/** The items: id, version, window start and end in hours from now, seconds shown, show limit, image, audio. */
	private static JSONArray market(String host, long now) throws IOException, JSONException {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		JSONArray items = new JSONArray();
		for (String[] f : rows("carhud/market.tsv")) {
			JSONArray src = new JSONArray();
			if (!f[6].equals("-")) {
				src.put(new JSONObject().put("type", "image").put("srcUrl", "http://" + host + OperationMedia.PATH + f[6]));
			}
			if (!f[7].equals("-")) {
				src.put(new JSONObject().put("type", "audio").put("srcUrl", "http://" + host + OperationMedia.PATH + f[7]));
			}
			items.put(new JSONObject().put("id", f[0]).put("version", f[1])
					.put("startTime", format.format(new Date(now + (long) (Double.parseDouble(f[2]) * 3600000))))
					.put("endTime", format.format(new Date(now + (long) (Double.parseDouble(f[3]) * 3600000))))
					.put("lastSeconds", f[4]).put("showtimes", f[5]).put("src", src));
		}
		return items;
	}

	/** The tab-separated rows of a list in stubs/resources, comments left out. */
	static java.util.List<String[]> rows(String name) throws IOException {
		java.util.List<String[]> out = new java.util.ArrayList<String[]>();
		try (BufferedReader in = new BufferedReader(new InputStreamReader(
				DeviceRegistration.class.getClassLoader().getResourceAsStream(name), StandardCharsets.UTF_8))) {
			String line;
			while ((line = in.readLine()) != null) {
				if (!line.startsWith("#") && !line.trim().isEmpty()) {
					out.add(line.split("\t"));
				}
			}
		}
		return out;
	}
}
