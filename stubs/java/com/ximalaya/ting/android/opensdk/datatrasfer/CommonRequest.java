/*
 * Each request runs, one after another, on a single background thread that reads the catalogue
 * once and then keeps it, and its answer or error is posted to the main looper; the real SDK
 * instead fetches each answer over HTTP from Ximalaya's open platform.
 */
package com.ximalaya.ting.android.opensdk.datatrasfer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ximalaya.ting.android.opensdk.model.album.Album;
import com.ximalaya.ting.android.opensdk.model.album.AlbumList;
import com.ximalaya.ting.android.opensdk.model.track.BatchTrackList;
import com.ximalaya.ting.android.opensdk.model.track.Track;
import com.ximalaya.ting.android.opensdk.model.track.TrackHotList;
import com.ximalaya.ting.android.opensdk.model.track.TrackList;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Ximalaya open SDK's content requests, with the calls of ChannelListLoader and
 * BaseXmlyChannel. Ximalaya's content server cannot be had here: the answers come from the
 * catalogue ximalaya/catalogue.json on the class path (stubs/resources), and each track's play
 * URL is a WAV file (a tone of its length) written to cacheDir/ximalaya on first use.
 * init(context) must be called once before any request (LauncherApplication); requests made
 * before it fail with ERROR_NOT_INITIALISED. Each request is answered on the main thread, after
 * the call has returned, with the page size set at the time of the call.
 *
 * Parameters: getUpToDateAlbums category_id, tag_name (optional), page: the category's albums
 * carrying the tag, newest track first. getAlbumList category_id, calc_dimension (1 most played,
 * 2 newest, 3 catalogue order), page. getHotTracks category_id, page: the category's tracks, most
 * played first. getTracks album_id, page: the album's tracks in catalogue order. getBatchTracks
 * ids (comma-separated): those tracks, in that order.
 */
public class CommonRequest {
	public static final int ERROR_NOT_INITIALISED = 1;
	public static final int ERROR_BAD_PARAMS = 2;
	public static final int ERROR_NOT_FOUND = 3;
	public static final int ERROR_IO = 4;
	private static final String CATALOGUE = "ximalaya/catalogue.json";
	private static final int SAMPLE_RATE = 8000;

	private static final CommonRequest instance = new CommonRequest();

	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	private volatile Context context;
	private volatile int pageSize = 20;
	private JSONObject catalogue;
	private long loadedAt;

	public static CommonRequest getInstanse() {
		return instance;
	}

	/** The stand-in's init: the app context, for the cache folder of the play files. */
	public void init(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public void setDefaultPagesize(int size) {
		pageSize = size;
	}

	public static void getUpToDateAlbums(final Map<String, String> params, IDataCallBack<AlbumList> callBack) {
		instance.request(params, callBack, new Query<AlbumList>() {
			@Override
			public AlbumList answer(int pageSize) throws RequestException, JSONException, IOException {
				int category = instance.intParam(params, "category_id", null);
				String tag = params.get("tag_name");
				List<JSONObject> albums = instance.albums(category, tag);
				sortByNewestTrack(albums);
				return new AlbumList(instance.toAlbums(page(albums, params, pageSize)), tag);
			}
		});
	}

	public static void getAlbumList(final Map<String, String> params, IDataCallBack<AlbumList> callBack) {
		instance.request(params, callBack, new Query<AlbumList>() {
			@Override
			public AlbumList answer(int pageSize) throws RequestException, JSONException, IOException {
				int category = instance.intParam(params, "category_id", null);
				int dimension = instance.intParam(params, "calc_dimension", 1);
				List<JSONObject> albums = instance.albums(category, null);
				if (dimension == 1) {
					sortByPlays(albums);
				} else if (dimension == 2) {
					sortByNewestTrack(albums);
				} else if (dimension != 3) {
					throw new RequestException(ERROR_BAD_PARAMS, "calc_dimension " + dimension);
				}
				return new AlbumList(instance.toAlbums(page(albums, params, pageSize)), params.get("tag_name"));
			}
		});
	}

	public static void getHotTracks(final Map<String, String> params, IDataCallBack<TrackHotList> callBack) {
		instance.request(params, callBack, new Query<TrackHotList>() {
			@Override
			public TrackHotList answer(int pageSize) throws RequestException, JSONException, IOException {
				int category = instance.intParam(params, "category_id", null);
				List<JSONObject> tracks = new ArrayList<>();
				for (JSONObject album : instance.albums(category, null)) {
					tracks.addAll(instance.tracksOf(album.getLong("id")));
				}
				Collections.sort(tracks, new Comparator<JSONObject>() {
					@Override
					public int compare(JSONObject a, JSONObject b) {
						return Long.compare(b.optLong("plays"), a.optLong("plays"));
					}
				});
				return new TrackHotList(instance.toTracks(page(tracks, params, pageSize)));
			}
		});
	}

	public static void getTracks(final Map<String, String> params, IDataCallBack<TrackList> callBack) {
		instance.request(params, callBack, new Query<TrackList>() {
			@Override
			public TrackList answer(int pageSize) throws RequestException, JSONException, IOException {
				long albumId = instance.intParam(params, "album_id", null);
				if (instance.album(albumId) == null) {
					throw new RequestException(ERROR_NOT_FOUND, "album " + albumId);
				}
				return new TrackList(instance.toTracks(page(instance.tracksOf(albumId), params, pageSize)));
			}
		});
	}

	public static void getBatchTracks(final Map<String, String> params, IDataCallBack<BatchTrackList> callBack) {
		instance.request(params, callBack, new Query<BatchTrackList>() {
			@Override
			public BatchTrackList answer(int pageSize) throws RequestException, JSONException, IOException {
				String ids = params.get("ids");
				if (ids == null || ids.trim().isEmpty()) {
					throw new RequestException(ERROR_BAD_PARAMS, "ids missing");
				}
				List<JSONObject> found = new ArrayList<>();
				for (String id : ids.split(",")) {
					JSONObject track;
					try {
						track = instance.track(Long.parseLong(id.trim()));
					} catch (NumberFormatException e) {
						throw new RequestException(ERROR_BAD_PARAMS, "ids " + ids);
					}
					if (track != null) {
						found.add(track);
					}
				}
				return new BatchTrackList(instance.toTracks(found));
			}
		});
	}

	private interface Query<T> {
		T answer(int pageSize) throws RequestException, JSONException, IOException;
	}

	private static class RequestException extends Exception {
		final int code;

		RequestException(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	private <T> void request(Map<String, String> params, final IDataCallBack<T> callBack, final Query<T> query) {
		final int size = pageSize;
		worker.execute(new Runnable() {
			@Override
			public void run() {
				T result = null;
				int code = 0;
				String message = null;
				try {
					if (context == null) {
						throw new RequestException(ERROR_NOT_INITIALISED, "CommonRequest.init(context) not called");
					}
					result = query.answer(size);
				} catch (RequestException e) {
					code = e.code;
					message = e.getMessage();
				} catch (JSONException | IOException e) {
					code = ERROR_IO;
					message = e.toString();
				}
				final T r = result;
				final int c = code;
				final String m = message;
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if (m == null) {
							callBack.onSuccess(r);
						} else {
							callBack.onError(c, m);
						}
					}
				});
			}
		});
	}

	private int intParam(Map<String, String> params, String name, Integer fallback) throws RequestException {
		String v = params.get(name);
		if (v == null) {
			if (fallback == null) {
				throw new RequestException(ERROR_BAD_PARAMS, name + " missing");
			}
			return fallback;
		}
		try {
			return Integer.parseInt(v.trim());
		} catch (NumberFormatException e) {
			throw new RequestException(ERROR_BAD_PARAMS, name + " " + v);
		}
	}

	/** The items of the requested page (page 1 first); past the end, none. */
	private static List<JSONObject> page(List<JSONObject> items, Map<String, String> params, int pageSize)
			throws RequestException {
		int page = instance.intParam(params, "page", 1);
		if (page < 1 || pageSize < 1) {
			throw new RequestException(ERROR_BAD_PARAMS, "page " + page + " of size " + pageSize);
		}
		int from = (int) Math.min(items.size(), (long) (page - 1) * pageSize);
		int to = (int) Math.min(items.size(), (long) page * pageSize);
		return new ArrayList<>(items.subList(from, to));
	}

	private synchronized JSONObject catalogue() throws IOException, JSONException {
		if (catalogue == null) {
			InputStream in = CommonRequest.class.getClassLoader().getResourceAsStream(CATALOGUE);
			if (in == null) {
				throw new IOException(CATALOGUE + " not on the class path");
			}
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			try {
				byte[] b = new byte[8192];
				int n;
				while ((n = in.read(b)) > 0) {
					buf.write(b, 0, n);
				}
			} finally {
				in.close();
			}
			catalogue = new JSONObject(new String(buf.toByteArray(), StandardCharsets.UTF_8));
			loadedAt = System.currentTimeMillis();
		}
		return catalogue;
	}

	private List<JSONObject> albums(int category, String tag) throws IOException, JSONException {
		List<JSONObject> result = new ArrayList<>();
		JSONArray all = catalogue().getJSONArray("albums");
		for (int i = 0; i < all.length(); i++) {
			JSONObject a = all.getJSONObject(i);
			if (a.getInt("category_id") != category) {
				continue;
			}
			if (tag != null && !tag.isEmpty() && !contains(a.optJSONArray("tags"), tag)) {
				continue;
			}
			result.add(a);
		}
		// the sort keys, computed once per answer
		for (JSONObject a : result) {
			long plays = 0, newest = Long.MIN_VALUE;
			for (JSONObject t : tracksOf(a.getLong("id"))) {
				plays += t.optLong("plays");
				newest = Math.max(newest, -t.getLong("age_hours"));
			}
			a.put("_plays", plays).put("_newest", newest);
		}
		return result;
	}

	private static boolean contains(JSONArray tags, String tag) throws JSONException {
		for (int i = 0; tags != null && i < tags.length(); i++) {
			if (tag.equals(tags.getString(i))) {
				return true;
			}
		}
		return false;
	}

	private static void sortByPlays(List<JSONObject> albums) {
		Collections.sort(albums, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject a, JSONObject b) {
				return Long.compare(b.optLong("_plays"), a.optLong("_plays"));
			}
		});
	}

	private static void sortByNewestTrack(List<JSONObject> albums) {
		Collections.sort(albums, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject a, JSONObject b) {
				return Long.compare(b.optLong("_newest"), a.optLong("_newest"));
			}
		});
	}

	private JSONObject album(long id) throws IOException, JSONException {
		JSONArray all = catalogue().getJSONArray("albums");
		for (int i = 0; i < all.length(); i++) {
			if (all.getJSONObject(i).getLong("id") == id) {
				return all.getJSONObject(i);
			}
		}
		return null;
	}

	private JSONObject track(long id) throws IOException, JSONException {
		JSONArray all = catalogue().getJSONArray("tracks");
		for (int i = 0; i < all.length(); i++) {
			if (all.getJSONObject(i).getLong("id") == id) {
				return all.getJSONObject(i);
			}
		}
		return null;
	}

	private List<JSONObject> tracksOf(long albumId) throws IOException, JSONException {
		List<JSONObject> result = new ArrayList<>();
		JSONArray all = catalogue().getJSONArray("tracks");
		for (int i = 0; i < all.length(); i++) {
			if (all.getJSONObject(i).getLong("album_id") == albumId) {
				result.add(all.getJSONObject(i));
			}
		}
		return result;
	}

	private List<Album> toAlbums(List<JSONObject> items) throws JSONException {
		List<Album> result = new ArrayList<>();
		for (JSONObject a : items) {
			result.add(new Album(a.getLong("id"), a.getString("title")));
		}
		return result;
	}

	private List<Track> toTracks(List<JSONObject> items) throws IOException, JSONException {
		Map<Long, Album> albums = new HashMap<>();
		List<Track> result = new ArrayList<>();
		for (JSONObject t : items) {
			long albumId = t.getLong("album_id");
			Album album = albums.get(albumId);
			if (album == null) {
				JSONObject a = album(albumId);
				album = new Album(albumId, a.getString("title"));
				albums.put(albumId, album);
			}
			File audio = audioFile(t.getLong("id"), t.getInt("seconds"), t.getInt("tone_hz"));
			// The creation time is made up here: the time the catalogue was loaded minus
			// age_hours, so age_hours 2 gives 7,200,000 ms before the load. The real SDK gives
			// each track's own creation time from the server.
			long createdAt = loadedAt - t.getLong("age_hours") * 3600000L;
			result.add(new Track(t.getLong("id"), t.getString("title"), album, createdAt, t.optString("cover", null),
					audio.getAbsolutePath()));
		}
		return result;
	}

	/** The track's play file: a WAV of the given length, beeps of the given tone, written once. */
	private File audioFile(long id, int seconds, int toneHz) throws IOException {
		File dir = new File(context.getCacheDir(), "ximalaya");
		File file = new File(dir, id + ".wav");
		if (file.isFile()) {
			return file;
		}
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("cannot make " + dir);
		}
		int samples = seconds * SAMPLE_RATE;
		ByteArrayOutputStream pcm = new ByteArrayOutputStream(samples * 2);
		int beep = SAMPLE_RATE / 2, fade = SAMPLE_RATE / 100;
		for (int i = 0; i < samples; i++) {
			int inBeep = i % beep;
			double v = 0;
			if (inBeep < beep * 7 / 10) {
				double env = Math.min(1.0, Math.min(inBeep, beep * 7 / 10 - inBeep) / (double) fade);
				v = 0.3 * env * Math.sin(2 * Math.PI * toneHz * i / SAMPLE_RATE);
			}
			int s = (int) Math.round(v * Short.MAX_VALUE);
			pcm.write(s & 0xff);
			pcm.write((s >> 8) & 0xff);
		}
		File tmp = new File(dir, id + ".tmp");
		DataOutputStream out = new DataOutputStream(new FileOutputStream(tmp));
		try {
			byte[] data = pcm.toByteArray();
			out.writeBytes("RIFF");
			out.writeInt(Integer.reverseBytes(36 + data.length));
			out.writeBytes("WAVEfmt ");
			out.writeInt(Integer.reverseBytes(16));
			out.writeShort(Short.reverseBytes((short) 1)); // PCM
			out.writeShort(Short.reverseBytes((short) 1)); // mono
			out.writeInt(Integer.reverseBytes(SAMPLE_RATE));
			out.writeInt(Integer.reverseBytes(SAMPLE_RATE * 2));
			out.writeShort(Short.reverseBytes((short) 2));
			out.writeShort(Short.reverseBytes((short) 16));
			out.writeBytes("data");
			out.writeInt(Integer.reverseBytes(data.length));
			out.write(data);
		} finally {
			out.close();
		}
		if (!tmp.renameTo(file)) {
			throw new IOException("cannot write " + file);
		}
		return file;
	}
}
