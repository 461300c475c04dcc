/*
 * With the HUD link up, the test sets the HUD's fault kind, then reads the error icons on the home
 * view and counts speech events in the log. Faults go power, then none, then body, so the second
 * tip is a new fault spoken after a clear. The log is never cleared, so each count is a total over
 * the whole test.
 */
package com.dorbevan.carrobot.hud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.carrobot.android.socketconnect.socket.SocketClient;
import com.carrobot.hud.HudStandIn;
import com.dorbevan.carrobot.R;
import com.dorbevan.host.DeviceHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

/** A fault in the HUD's OBD data: the home screen's error view shows its kind, the tip is spoken once a fault, both clear when it is gone. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ObdErrorTipTest {

	private HudStandIn hud;
	private DeviceHost host;
	private Activity main;

	@Before
	public void setUp() throws Exception {
		hud = new HudStandIn(SocketClient.DEFAULT_PORT, new File("target/hud-test"));
		host = HudSteps.home(hud);
		main = host.foreground();
		host.waitFor(3000);
	}

	@After
	public void tearDown() {
		host.close();
		hud.stop();
	}

	@Test
	public void faultShowsItsIconIsSpokenOnceAndClearsWhenGone() {
		hud.setFault("power");
		host.waitFor(3000);
		View power = main.findViewById(R.id.error_power_imageview);
		// Only the power icon shows; the hidden body icon confirms the view picks its icon by
		// fault kind.
		assertTrue(power.isShown());
		assertFalse(main.findViewById(R.id.error_carbody_imageview).isShown());
		// Two more seconds leave time for a repeated tip, so a count of one shows the tip is
		// spoken once rather than on every report.
		host.waitFor(2000);
		assertEquals(1, spoken("检测到车辆故障：动力系统，"));

		hud.setFault("none");
		host.waitFor(2000);
		assertFalse(power.isShown());
		hud.setFault("body");
		host.waitFor(2000);
		assertTrue(main.findViewById(R.id.error_carbody_imageview).isShown());
		// There is exactly one body tip; the earlier power tip is not counted because its text
		// differs.
		assertEquals(1, spoken("检测到车辆故障：车身，"));
	}

	/**
	 * Counts the speech events in the whole Robolectric log whose text contains refText followed
	 * by the given text, skipping null messages.
	 */
	private static int spoken(String text) {
		int n = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			if (item.msg != null && item.msg.startsWith("EVT_SPEAK") && item.msg.contains("refText:" + text)) {
				n++;
			}
		}
		return n;
	}
}
