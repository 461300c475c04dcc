/*
 * Builds a local operation config in the cache's "operator" directory with four items timed around
 * the current clock, then asks OperationResManager three times which item to show. Each call
 * reloads the config and reports through a listener, and the test reads the result as a
 * "[duration, image path]" string. Each item allows two showings of four seconds, so the expected
 * results are due, due, then next. Show counts and the purge carry over from call to call, through
 * the singleton manager or the files it rewrites.
 */
package com.dorbevan.carrobot.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorbevan.carrobot.LauncherApplication;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** The splash's operation items: the first due one is shown up to its limit, then the next; one not yet due is not; one expired over 12 h is purged. */
@RunWith(RobolectricTestRunner.class)
public class OperationItemTest {

	/**
	 * Milliseconds per hour, used to place each item's start and end relative to now.
	 */
	private static final long HOUR = 3600000L;

	@Test
	public void firstDueItemShownUntilItsLimitExpiredOnePurged() throws Exception {
		File dir = new File(LauncherApplication.getContext().getCacheDir(), "operator");
		dir.mkdirs();
		long now = System.currentTimeMillis();
		// Order matters: "old" ended 13 h ago, past the 12 h purge limit; "later" starts in an
		// hour; "due" and "next" both cover now, and "due" is listed first, so it is chosen first.
		JSONArray market = new JSONArray()
				.put(item("old", now - 40 * HOUR, now - 13 * HOUR))
				.put(item("later", now + HOUR, now + 5 * HOUR))
				.put(item("due", now - HOUR, now + HOUR))
				.put(item("next", now - HOUR, now + HOUR));
		Files.write(new File(dir, "localConf.json").toPath(), new JSONObject().put("market", market).toString().getBytes(StandardCharsets.UTF_8));
		// The expired item's image, named id-version.image, is written here so the purge has a
		// file to delete.
		File oldImage = new File(dir, "old-1.image");
		Files.write(oldImage.toPath(), new byte[] {1});

		// lastSeconds "4" comes back as 4000 ms, and showtimes "2" lets "due" be shown twice
		// before the third call moves on to "next".
		assertEquals("[4000, " + new File(dir, "due-1.image") + "]", show());
		assertEquals("[4000, " + new File(dir, "due-1.image") + "]", show());
		assertEquals("[4000, " + new File(dir, "next-1.image") + "]", show());
		assertFalse(oldImage.exists());
		String conf = new String(Files.readAllBytes(new File(dir, "localConf.json").toPath()), StandardCharsets.UTF_8);
		assertFalse(conf.contains("\"old\""));
		assertTrue(conf.contains("\"later\""));
	}

	/**
	 * The list is read as soon as getOperationRes returns, so only callbacks made during that call
	 * count.
	 */
	private static String show() {
		final List<Object> shown = new ArrayList<Object>();
		OperationResManager manager = OperationResManager.getInstance();
		manager.loadLocalConf();
		manager.getOperationRes(new OperationResManager.ResLoadListener() {
			@Override
			public void setDuration(int millis) {
				// Inserting at index 0 puts the duration first whatever order the callbacks arrive
				// in, so the string compares exactly.
				shown.add(0, millis);
			}

			@Override
			public void setImagePath(String path) {
				shown.add(path);
			}

			@Override
			public void setAudioPath(String path) {
			}
		});
		return shown.toString();
	}

	/**
	 * Dates are formatted as "yyyy-MM-dd HH:mm:ss" in the default time zone; each item has a
	 * single image source, and imgDone is already true.
	 */
	private static JSONObject item(String id, long start, long end) throws Exception {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		return new JSONObject().put("id", id).put("version", "1").put("startTime", format.format(new Date(start)))
				.put("endTime", format.format(new Date(end))).put("lastSeconds", "4").put("showtimes", "2")
				.put("imgDone", true).put("src", new JSONArray().put(new JSONObject().put("type", "image").put("srcUrl", "http://x/" + id)));
	}
}
