package com.dorbevan.host;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the music server (music.example/service/, the requests of kaola.fm.server through
 * MusicHttpApi): it recommends and searches the songs of stubs/resources/music/catalogue.json and
 * keeps, per device (the request's deviceid), the favourites, the blacklist, the listen history and
 * the cached songs that audio/upload/attr reports. Each song plays from audio/play/ID.wav, a WAV tone
 * of the song's length that the server makes. Answers have the shape MusicListParser reads: status
 * 2000, the request's requestId, data = songs {id, audioName, hostNameList, cover, playurl, duration
 * (ms), collection}.
 */
final class MusicEndpoint implements Backend.Endpoint {

	/** audio/recommend's audio_type of the favourites (MusicHttpApi's branch for any other channel). */
	private static final int TYPE_FAVOURITES = 6;
	private static final int RATE = 8000;

	private final List<JSONObject> songs = new ArrayList<JSONObject>();
	private final Map<String, Device> devices = new HashMap<String, Device>();

	/** What the server keeps of one device. */
	private static final class Device {
		final Set<String> favourites = new LinkedHashSet<String>();
		final Set<String> blacklist = new LinkedHashSet<String>();
		final Set<String> cached = new LinkedHashSet<String>();
		final Map<String, Integer> listenTimes = new HashMap<String, Integer>();
		final Map<String, Integer> listenSeconds = new HashMap<String, Integer>();
	}

	MusicEndpoint() {
		try (InputStream in = MusicEndpoint.class.getClassLoader().getResourceAsStream("music/catalogue.json")) {
			JSONArray all = new JSONObject(new String(readAll(in), StandardCharsets.UTF_8)).getJSONArray("songs");
			for (int i = 0; i < all.length(); i++) {
				songs.add(all.getJSONObject(i));
			}
		} catch (IOException | JSONException e) {
			throw new IllegalStateException("music/catalogue.json", e);
		}
	}

	@Override
	public synchronized Backend.Answer answer(Backend.Request request) throws IOException {
		String path = request.path.substring("/service/audio/".length());
		try {
			if (path.startsWith("play/")) {
				return play(path.substring("play/".length()).replace(".wav", ""));
			}
			Device device = device(request.param("deviceid", ""));
			if (path.equals("recommend")) {
				return list(request, recommend(device, Integer.parseInt(request.param("audio_type", "1")),
						Integer.parseInt(request.param("size", "10"))), device);
			}
			if (path.equals("search")) {
				return list(request, search(device, request.body.isEmpty() ? new JSONObject() : new JSONObject(request.body)), device);
			}
			if (path.equals("upload/attr")) {
				return list(request, upload(device, request.body.isEmpty() ? new JSONArray() : new JSONArray(request.body)), device);
			}
		} catch (JSONException | NumberFormatException e) {
			return Backend.Answer.json("{\"status\":4000,\"message\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}");
		}
		return new Backend.Answer(404, "text/plain; charset=utf-8", "no music service " + path);
	}

	private Device device(String id) {
		Device d = devices.get(id);
		if (d == null) {
			d = new Device();
			devices.put(id, d);
		}
		return d;
	}

	/** Favourites in the order they were kept; otherwise the songs not blacklisted, least listened first. */
	private List<JSONObject> recommend(final Device device, int type, int size) {
		List<JSONObject> out = new ArrayList<JSONObject>();
		if (type == TYPE_FAVOURITES) {
			for (String id : device.favourites) {
				out.add(song(id));
			}
		} else {
			for (JSONObject s : songs) {
				if (!device.blacklist.contains(id(s))) {
					out.add(s);
				}
			}
			// A stable sort: songs heard as often keep the catalogue's order.
			out.sort((a, b) -> Integer.compare(times(device, a), times(device, b)));
		}
		return out.subList(0, Math.min(size, out.size()));
	}

	private static int times(Device device, JSONObject s) {
		Integer n = device.listenTimes.get(id(s));
		return n == null ? 0 : n;
	}

	/** The songs matching every field given: title, singer and album contain it, the style is it. */
	private List<JSONObject> search(Device device, JSONObject q) {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject s : songs) {
			if (device.blacklist.contains(id(s))) {
				continue;
			}
			if (matches(s, "audioName", q.optString("audioName")) && matches(s, "hostName", q.optString("hostName"))
					&& matches(s, "albumName", q.optString("albumName"))
					&& (q.optString("style").isEmpty() || s.optString("style").equals(q.optString("style")))) {
				out.add(s);
			}
		}
		return out;
	}

	private static boolean matches(JSONObject s, String field, String wanted) {
		return wanted.isEmpty() || s.optString(field).toLowerCase().contains(wanted.toLowerCase());
	}

	/** Takes each report (favourite, blacklist, cached, listen counts) and answers the songs it changed. */
	private List<JSONObject> upload(Device device, JSONArray reports) throws JSONException {
		List<JSONObject> changed = new ArrayList<JSONObject>();
		for (int i = 0; i < reports.length(); i++) {
			JSONObject r = reports.getJSONObject(i);
			String id = r.optString("audioId");
			if (song(id) == null) {
				continue;
			}
			if (r.optInt("collection") == 1) {
				device.favourites.add(id);
			}
			if (r.optInt("black") == 1) {
				device.blacklist.add(id);
				device.favourites.remove(id);
			}
			if (r.has("cached")) {
				if (r.optInt("cached") == 1) {
					device.cached.add(id);
				} else {
					device.cached.remove(id);
				}
			}
			if (r.has("listenTimes")) {
				device.listenTimes.put(id, times(device, song(id)) + r.optInt("listenTimes"));
				Integer sec = device.listenSeconds.get(id);
				device.listenSeconds.put(id, (sec == null ? 0 : sec) + r.optInt("totalListenTime"));
			}
			changed.add(song(id));
		}
		return changed;
	}

	private JSONObject song(String id) {
		for (JSONObject s : songs) {
			if (id(s).equals(id)) {
				return s;
			}
		}
		return null;
	}

	private static String id(JSONObject s) {
		return String.valueOf(s.optLong("id"));
	}

	private Backend.Answer list(Backend.Request request, List<JSONObject> found, Device device) throws JSONException {
		JSONArray data = new JSONArray();
		for (JSONObject s : found) {
			data.put(new JSONObject()
					.put("id", s.getLong("id"))
					.put("audioName", s.getString("audioName"))
					.put("hostNameList", s.getString("hostName"))
					.put("albumName", s.getString("albumName"))
					.put("cover", "")
					.put("playurl", "http://" + request.host + "/service/audio/play/" + id(s) + ".wav")
					.put("duration", s.getInt("seconds") * 1000)
					.put("collection", device.favourites.contains(id(s)) ? 1 : 0));
		}
		return Backend.Answer.json(new JSONObject().put("status", 2000)
				.put("requestId", request.param("requestId", "")).put("data", data).toString());
	}

	/** The song's play file: 8 kHz 16-bit mono PCM, its tone for its length, fading at both ends. */
	private Backend.Answer play(String id) {
		JSONObject s = song(id);
		if (s == null) {
			return new Backend.Answer(404, "text/plain; charset=utf-8", "no song " + id);
		}
		int n = s.optInt("seconds") * RATE;
		double tone = s.optDouble("tone", 440);
		ByteArrayOutputStream out = new ByteArrayOutputStream(44 + 2 * n);
		writeWavHeader(out, n);
		for (int i = 0; i < n; i++) {
			double env = Math.min(1.0, Math.min(i, n - i) / (0.05 * RATE));
			int v = (int) (6000 * env * Math.sin(2 * Math.PI * tone * i / RATE));
			out.write(v & 0xff);
			out.write((v >> 8) & 0xff);
		}
		return Backend.Answer.bytes("audio/wav", out.toByteArray());
	}

	private static void writeWavHeader(ByteArrayOutputStream out, int samples) {
		int data = 2 * samples;
		out.writeBytes("RIFF".getBytes(StandardCharsets.US_ASCII));
		le(out, 36 + data, 4);
		out.writeBytes("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
		le(out, 16, 4);
		le(out, 1, 2);
		le(out, 1, 2);
		le(out, RATE, 4);
		le(out, 2 * RATE, 4);
		le(out, 2, 2);
		le(out, 16, 2);
		out.writeBytes("data".getBytes(StandardCharsets.US_ASCII));
		le(out, data, 4);
	}

	private static void le(ByteArrayOutputStream out, int v, int bytes) {
		for (int i = 0; i < bytes; i++) {
			out.write((v >> (8 * i)) & 0xff);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		int n;
		while ((n = in.read(b)) > 0) {
			buf.write(b, 0, n);
		}
		return buf.toByteArray();
	}
}
