/*
 * Drives one full cast cycle. The HUD reports a mini ROM that can cast, a ProjectionReceiver
 * counts the frames that arrive, and the DeviceHost turns the screen off and on. The receiver
 * starts listening before the home screen comes up, so no early frame can slip past the count. The
 * frame count is read before screen-off, during it, and twice after screen-on.
 */
package com.dorbevan.carrobot.hud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.carrobot.android.socketconnect.socket.SocketClient;
import com.carrobot.hud.HudStandIn;
import com.dorbevan.carrobot.R;
import com.dorbevan.host.DeviceHost;
import com.dorbevan.host.ProjectionReceiver;
import com.dorbevan.jetcast.CastManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/** The screen going off with the HUD's mini ROM 18 casts the home view (taken out of the window), showing the car's speed, to the projection device; unlocking stops it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CastFrameTest {

	private HudStandIn hud;
	private DeviceHost host;
	/**
	 * It is created with each test instance and started inside the test, so every run begins with
	 * a fresh frame counter.
	 */
	private final ProjectionReceiver projection = new ProjectionReceiver();

	@After
	public void tearDown() {
		projection.stop();
		host.close();
		hud.stop();
	}

	@Test
	public void screenOffSendsLengthFramedJpegsOfTheHomeViewAndScreenOnStops() throws Exception {
		hud = new HudStandIn(SocketClient.DEFAULT_PORT, new File("target/hud-cast-test"));
		projection.start();
		host = HudSteps.home(hud);
		host.waitFor(3000);
		// No frames arrive while the screen is on; the screen-off step is measured against this
		// baseline.
		assertEquals(0, projection.frames());

		host.setScreenOn(false);
		host.waitFor(5000);
		// Two or more frames within five seconds show a stream rather than a single snapshot.
		assertTrue("frames: " + projection.frames(), projection.frames() >= 2);
		assertEquals("480x240", projection.lastFrameSize());
		// CastManager holds the view being cast. Its speed text must equal the first visible text
		// on the host, so both views show the same speed.
		TextView castSpeed = CastManager.getInstance(null).getCurrentView().findViewById(R.id.jc_screen_main_speed).findViewById(R.id.jc_show_text_view);
		String speed = host.visibleTexts().get(0);
		assertTrue(speed, Integer.parseInt(speed) > 20);
		assertEquals(speed, castSpeed.getText().toString());
		// Besides being sent, each frame is written as a JPEG under the app's cache directory.
		File pelteza = new File(host.foreground().getCacheDir(), "pelteza/frame.jpg");
		assertTrue(pelteza.isFile());

		host.setScreenOn(true);
		host.waitFor(3000);
		// The first wait lets any frame already in flight land. Casting counts as stopped when the
		// count stays the same over the next three seconds.
		int stopped = projection.frames();
		host.waitFor(3000);
		assertEquals(stopped, projection.frames());
	}
}
