package com.ximalaya.ting.android.opensdk.player;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Under Robolectric, MediaPlayer (ShadowMediaPlayer) plays only data sources it has been told the
 * length of; this tells it the length of any WAV file it is given, read from the file's header,
 * such as the play files of the Ximalaya stand-in (CommonRequest, XmPlayerManager). Robolectric
 * forgets it after each test: call install() in the test, or once in the start.
 */
public final class WavMediaInfo implements ShadowMediaPlayer.MediaInfoProvider {

	public static void install() {
		ShadowMediaPlayer.setMediaInfoProvider(new WavMediaInfo());
	}

	@Override
	public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
		String path = pathOf(dataSource);
		if (path == null) {
			return null;
		}
		File file = new File(path.startsWith("file://") ? path.substring(7) : path);
		int ms = durationMs(file);
		return ms < 0 ? null : new ShadowMediaPlayer.MediaInfo(ms, 0);
	}

	private static String pathOf(DataSource dataSource) {
		try {
			Field f = DataSource.class.getDeclaredField("dataSource");
			f.setAccessible(true);
			return (String) f.get(dataSource);
		} catch (ReflectiveOperationException e) {
			return null;
		}
	}

	/** Length of a PCM WAV file in ms from its header, or -1 if it is not one. */
	static int durationMs(File file) {
		if (!file.isFile()) {
			return -1;
		}
		try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
			byte[] id = new byte[4];
			in.readFully(id);
			if (!"RIFF".equals(new String(id, "US-ASCII"))) {
				return -1;
			}
			in.readInt();
			in.readFully(id);
			if (!"WAVE".equals(new String(id, "US-ASCII"))) {
				return -1;
			}
			int byteRate = 0;
			while (true) {
				in.readFully(id);
				int size = Integer.reverseBytes(in.readInt());
				String chunk = new String(id, "US-ASCII");
				if ("fmt ".equals(chunk)) {
					in.skipBytes(8);
					byteRate = Integer.reverseBytes(in.readInt());
					in.skipBytes(size - 12);
				} else if ("data".equals(chunk)) {
					return byteRate > 0 ? (int) (size * 1000L / byteRate) : -1;
				} else {
					in.skipBytes(size);
				}
			}
		} catch (IOException e) {
			return -1;
		}
	}
}
