/*
 * Checks the help page reached from the home screen's wireless-display entry against the test
 * backend. While Backend is not started, the page shows the error overlay and the retry text and
 * not the page address. After Backend.start, tapping the refresh button loads the page. tearDown
 * stops the backend so the next test starts with it down.
 */
package com.dorbevan.carrobot.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.dorbevan.carrobot.HomeSteps;
import com.dorbevan.carrobot.R;
import com.dorbevan.host.Backend;
import com.dorbevan.host.DeviceHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The home screen's wireless-display entry opens the help page: its load fails while the backend is down, 重试 loads it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HelpPageTest {

	/**
	 * The address the loaded page shows among its visible texts; its absence marks the failed
	 * load.
	 */
	private static final String URL = "http://mp.weixin.qq.com/s/uTQoBuEKlWHY0tqyi1cyXA";

	private DeviceHost host;

	@After
	public void tearDown() {
		host.close();
		Backend.stop();
	}

	@Test
	public void helpPageShowsTheErrorWhileTheBackendIsDownAndRetryLoadsIt() throws Exception {
		host = HomeSteps.firstStart();
		Activity main = host.foreground();

		assertTrue(host.tap("ll_wifi_display"));
		host.waitFor(1000);
		assertTrue("no error overlay", main.findViewById(R.id.help_load_url_error).isShown());
		assertTrue(host.visibleTexts().contains(main.getString(R.string.retry_text)));
		assertFalse(host.visibleTexts().contains(URL));

		// Started only after the failure has been seen, so only the retry can reach the backend.
		Backend.start();
		assertTrue(host.tap("help_btn_refresh"));
		host.waitFor(1000);
		// One second of device time after the retry, both the error overlay and the loading
		// overlay must be gone.
		assertFalse(main.findViewById(R.id.help_load_url_error).isShown());
		assertFalse(main.findViewById(R.id.fl_help_loading).isShown());
		assertTrue(host.visibleTexts().contains(URL));
		assertTrue(host.visibleTexts().contains("投屏帮助"));
	}
}
