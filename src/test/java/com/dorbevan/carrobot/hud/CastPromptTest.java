/*
 * Runs the screen-off path with the HUD reporting a version 17 mini ROM. It counts the speech
 * events in the Robolectric log that carry the combined prompt, and checks that the
 * ProjectionReceiver saw no frame. The receiver starts before the home screen, so any frame that
 * was sent would be counted.
 */
package com.dorbevan.carrobot.hud;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.carrobot.android.socketconnect.socket.SocketClient;
import com.carrobot.hud.HudStandIn;
import com.dorbevan.carrobot.R;
import com.dorbevan.host.DeviceHost;
import com.dorbevan.host.ProjectionReceiver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

/** A HUD whose mini ROM is below 18 cannot show the cast: the screen going off speaks the lock and USB prompt instead. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CastPromptTest {

	private HudStandIn hud;
	private DeviceHost host;
	private final ProjectionReceiver projection = new ProjectionReceiver();

	@After
	public void tearDown() {
		projection.stop();
		host.close();
		hud.stop();
	}

	@Test
	public void screenOffWithMiniRom17SpeaksTheLockAndUsbPromptAndCastsNothing() throws Exception {
		hud = new HudStandIn(SocketClient.DEFAULT_PORT, new File("target/hud-prompt-test"));
		// This is set before HudSteps.home starts the HUD, so the app reads this version on its
		// first link.
		hud.setVersion("HUDMINI_V17_3");
		projection.start();
		host = HudSteps.home(hud);
		// The activity is taken while it is in front and is used afterwards only to look up string
		// resources.
		Activity main = host.foreground();
		host.waitFor(3000);

		host.setScreenOn(false);
		host.waitFor(3000);
		// The two string resources are spoken as one sentence. A log line must contain refText
		// followed by both of them, in this order.
		String prompt = main.getString(R.string.new_user_lock_prompt) + main.getString(R.string.usb_presentation_prompt);
		int spoken = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			if (item.msg != null && item.msg.startsWith("EVT_SPEAK") && item.msg.contains("refText:" + prompt)) {
				spoken++;
			}
		}
		// Exactly one: the prompt is neither missing nor repeated after a single screen-off.
		assertEquals(1, spoken);
		assertEquals(0, projection.frames());
	}
}
