/*
 * Walks the launch through a DeviceHost. With permissions granted, the splash shows the help
 * prompt, whose close button stays disabled for a few seconds, and closing it brings up
 * MainActivity. A second launch skips the prompt and brings the same main activity back to the
 * front. With permissions denied, the dialog's positive button opens the app's details in the
 * system settings and the splash ends.
 */
package com.dorbevan.carrobot.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;

import com.dorbevan.carrobot.R;
import com.dorbevan.host.DeviceHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The start as a user sees it: splash, permissions, help prompt, main screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

	private DeviceHost host;

	@After
	public void tearDown() {
		host.close();
	}

	@Test
	public void launcherActivityReachesMainScreenThroughTheHelpPromptShownOnce() {
		host = new DeviceHost(true);
		Activity splash = host.launch();
		assertEquals(SplashActivity.class, splash.getClass());
		// The button is still disabled 1.5 s and 2.5 s after launch and enabled by 5 s, so it
		// unlocks somewhere between 2.5 s and 5 s.
		host.waitFor(1500);
		View prompt = splash.findViewById(R.id.fresh_help_prompt);
		Button close = splash.findViewById(R.id.fresh_help_close);
		assertTrue(prompt.isShown());
		assertFalse(close.isEnabled());
		host.waitFor(1000);
		assertFalse(close.isEnabled());
		host.waitFor(2500);
		assertTrue(close.isEnabled());
		assertTrue(host.tap("fresh_help_close"));
		Activity main = host.foreground();
		assertEquals(MainActivity.class, main.getClass());
		assertTrue(main.findViewById(R.id.main_screen_container_view).isShown());

		// The second launch runs in the same host, so the prompt already counts as shown and must
		// not appear again.
		Activity second = host.launch();
		assertEquals(SplashActivity.class, second.getClass());
		host.waitFor(1500);
		assertFalse(second.findViewById(R.id.fresh_help_prompt).isShown());
		// The very same MainActivity instance comes back rather than a new one.
		assertEquals(main, host.foreground());
	}

	@Test
	public void deniedPermissionLeadsToTheAppSettings() {
		// Built with false, the host leads the splash to show the permission message instead of
		// the help prompt.
		host = new DeviceHost(false);
		Activity splash = host.launch();
		String message = splash.getString(R.string.permission_content);
		assertTrue(host.visibleTexts().contains(message));
		// android:button1 is the platform's id for a dialog's positive button.
		assertTrue(host.tap("android:button1"));
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, host.otherApps().get(0).getAction());
		// Either state is accepted, since the finish may not have reached destruction yet.
		assertTrue(splash.isFinishing() || splash.isDestroyed());
	}
}
