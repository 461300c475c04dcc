package com.dorbevan.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The device's media store as far as the app reads it (MediaStore.Audio.Media under the "media"
 * authority): the songs of stubs/resources/media are copied to the device's Music folder and
 * scanned as Android's media scanner does (title, artist and album from the file's tags, the RIFF
 * LIST/INFO chunk of a WAV file; the duration from its data), into a table the queries run against
 * with their own projection, selection and order. Installed by the host (DeviceHost).
 */
public final class MediaStoreProvider extends ContentProvider {

	private static final String TABLE = "audio";
	private SQLiteDatabase db;

	/** Registers the provider for the "media" authority and scans the device's songs into it. */
	public static void install() {
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
	}

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE " + TABLE + " (" + MediaStore.Audio.Media._ID + " INTEGER PRIMARY KEY, "
				+ MediaStore.Audio.Media.TITLE + " TEXT, " + MediaStore.Audio.Media.ARTIST + " TEXT, "
				+ MediaStore.Audio.Media.ALBUM + " TEXT, " + MediaStore.Audio.Media.DURATION + " INTEGER, "
				+ MediaStore.Audio.Media.DATA + " TEXT, " + MediaStore.Audio.Media.DISPLAY_NAME + " TEXT, "
				+ MediaStore.Audio.Media.IS_MUSIC + " INTEGER, " + MediaStore.Audio.Media.TITLE_KEY + " TEXT, "
				+ MediaStore.Audio.Media.MIME_TYPE + " TEXT)");
		scan();
		return true;
	}

	private void scan() {
		File music = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_MUSIC);
		music.mkdirs();
		File[] songs;
		try {
			URL dir = MediaStoreProvider.class.getClassLoader().getResource("media");
			songs = dir == null ? new File[0] : new File(dir.toURI()).listFiles((d, name) -> name.endsWith(".wav"));
		} catch (URISyntaxException e) {
			throw new IllegalStateException(e);
		}
		Arrays.sort(songs);
		for (File song : songs) {
			File onDevice = new File(music, song.getName());
			try (InputStream in = new FileInputStream(song)) {
				Files.copy(in, onDevice.toPath(), StandardCopyOption.REPLACE_EXISTING);
				Map<String, String> tags = new HashMap<String, String>();
				long durationMs = readWav(onDevice, tags);
				ContentValues row = new ContentValues();
				String title = tags.containsKey("INAM") ? tags.get("INAM") : song.getName().replace(".wav", "");
				row.put(MediaStore.Audio.Media.TITLE, title);
				row.put(MediaStore.Audio.Media.ARTIST, tags.containsKey("IART") ? tags.get("IART") : "<unknown>");
				row.put(MediaStore.Audio.Media.ALBUM, tags.containsKey("IPRD") ? tags.get("IPRD") : "Music");
				row.put(MediaStore.Audio.Media.DURATION, durationMs);
				row.put(MediaStore.Audio.Media.DATA, onDevice.getPath());
				row.put(MediaStore.Audio.Media.DISPLAY_NAME, song.getName());
				row.put(MediaStore.Audio.Media.IS_MUSIC, 1);
				row.put(MediaStore.Audio.Media.TITLE_KEY, title);
				row.put(MediaStore.Audio.Media.MIME_TYPE, "audio/x-wav");
				db.insert(TABLE, null, row);
			} catch (IOException e) {
				throw new IllegalStateException("media " + song, e);
			}
		}
	}

	/** The file's INFO tags into tags; its length in ms. */
	private static long readWav(File file, Map<String, String> tags) throws IOException {
		try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
			byte[] id = new byte[4];
			in.readFully(id);
			in.readInt();
			in.readFully(id);
			int byteRate = 0;
			while (true) {
				in.readFully(id);
				String chunk = new String(id, StandardCharsets.US_ASCII);
				int size = Integer.reverseBytes(in.readInt());
				if (chunk.equals("fmt ")) {
					in.skipBytes(8);
					byteRate = Integer.reverseBytes(in.readInt());
					in.skipBytes(size - 12);
				} else if (chunk.equals("LIST")) {
					byte[] list = new byte[size];
					in.readFully(list);
					for (int p = 4; p + 8 <= list.length; ) {
						String key = new String(list, p, 4, StandardCharsets.US_ASCII);
						int len = (list[p + 4] & 0xff) | (list[p + 5] & 0xff) << 8 | (list[p + 6] & 0xff) << 16 | (list[p + 7] & 0xff) << 24;
						String value = new String(list, p + 8, len, StandardCharsets.UTF_8);
						tags.put(key, value.replace("\u0000", ""));
						p += 8 + len + (len & 1);
					}
				} else if (chunk.equals("data")) {
					return byteRate > 0 ? size * 1000L / byteRate : 0;
				} else {
					in.skipBytes(size);
				}
			}
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		if (!uri.getPath().startsWith("/external/audio/media")) {
			return null;
		}
		String id = uri.getPathSegments().size() > 3 ? uri.getPathSegments().get(3) : null;
		if (id != null) {
			selection = MediaStore.Audio.Media._ID + " = " + Long.parseLong(id) + (selection == null ? "" : " AND (" + selection + ")");
		}
		return db.query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		return uri.getPathSegments().size() > 3 ? "audio/x-wav" : "vnd.android.cursor.dir/audio";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("the host's media store is read only: " + uri);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("the host's media store is read only: " + uri);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("the host's media store is read only: " + uri);
	}
}
