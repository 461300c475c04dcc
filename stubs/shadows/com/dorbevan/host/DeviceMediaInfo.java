package com.dorbevan.host;

import com.ximalaya.ting.android.opensdk.player.WavMediaInfo;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

/**
 * The device's media player as far as Robolectric's MediaPlayer needs it (the length of what it is
 * given): a stream from an http URL is fetched, as the player streams it, into target/media-cache and
 * read as a WAV file; a content URI is read from the file the media store names
 * (MediaStoreProvider); anything else goes to WavMediaInfo (WAV files by path), and a path to no file
 * is refused with an IOException from setDataSource. A call in a state the player does not allow is
 * an error (onError), as on a device. Installed by the start, and by a test that plays music, in place
 * of WavMediaInfo.install().
 */
public final class DeviceMediaInfo implements ShadowMediaPlayer.MediaInfoProvider {

	private final WavMediaInfo files = new WavMediaInfo();
	private final Map<String, File> fetched = new HashMap<String, File>();

	public static void install() {
		ShadowMediaPlayer.setMediaInfoProvider(new DeviceMediaInfo());
		ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
	}

	@Override
	public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
		String source = sourceOf(dataSource);
		if (source != null && (source.startsWith("http://") || source.startsWith("https://"))) {
			File file = fetch(source);
			return file == null ? null : files.get(DataSource.toDataSource(file.getPath()));
		}
		if (source != null && source.startsWith("content://")) {
			File file = stored(Uri.parse(source));
			return file == null ? null : files.get(DataSource.toDataSource(file.getPath()));
		}
		if (source != null && !source.contains("://") && !new File(source).isFile()) {
			// setDataSource declares the IOException that a device's player throws here
			throw DeviceMediaInfo.<RuntimeException>thrown(new FileNotFoundException(source));
		}
		return files.get(dataSource);
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> T thrown(Throwable e) throws T {
		throw (T) e;
	}

	/** A content URI's file, as the media store gives it (its _data column). */
	private static File stored(Uri uri) {
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri,
				new String[] {MediaStore.MediaColumns.DATA}, null, null, null)) {
			return c != null && c.moveToFirst() ? new File(c.getString(0)) : null;
		}
	}

	private synchronized File fetch(String url) {
		File file = fetched.get(url);
		if (file != null) {
			return file;
		}
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			if (c.getResponseCode() != 200) {
				return null;
			}
			File dir = new File("target/media-cache");
			dir.mkdirs();
			file = new File(dir, Integer.toHexString(url.hashCode()) + ".wav");
			try (InputStream in = c.getInputStream()) {
				Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			fetched.put(url, file);
			return file;
		} catch (IOException e) {
			return null;
		}
	}

	private static String sourceOf(DataSource dataSource) {
		try {
			Field f = DataSource.class.getDeclaredField("dataSource");
			f.setAccessible(true);
			return (String) f.get(dataSource);
		} catch (ReflectiveOperationException e) {
			return null;
		}
	}
}
