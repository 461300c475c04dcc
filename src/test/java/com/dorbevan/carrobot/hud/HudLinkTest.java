/*
 * Each test starts the HudStandIn and a first-start home screen in setUp, then reads the
 * activity's preferences and the texts on screen. The first test stops the HUD to see the link
 * drop, clears the stored version, then restarts the HUD to see it asked for again. The second
 * test checks the gauges while the OBD line reports. Teardown closes the host before it stops the
 * HUD.
 */
package com.dorbevan.carrobot.hud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.carrobot.android.socketconnect.socket.SocketClient;
import com.carrobot.hud.HudStandIn;
import com.dorbevan.aibase.AiBasePrefHelper;
import com.dorbevan.carrobot.R;
import com.dorbevan.host.DeviceHost;
import com.dorbevan.util.PrefHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.List;

/** The HUD link as MainActivity brings it up: the replies kept, the OBD line on the home screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HudLinkTest {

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
	public void linkKeepsTheRepliesFeedsTheGaugesAndIsAskedAgainAfterADrop() throws Exception {
		assertEquals("HUDMINI_V18_2", PrefHelper.getMiniRomVersion(main));
		// Only the prefix is checked: the stored MAC address starts with 02.
		assertTrue(AiBasePrefHelper.getCMacAddr(main).startsWith("02:"));
		List<String> texts = host.visibleTexts();
		assertTrue(texts.toString(), texts.contains("x1000 r/min"));
		// The first visible text is taken as the speed. It must parse as an integer, and a value
		// above 20 shows that live data is arriving.
		String speed = texts.get(0);
		assertTrue(speed, Integer.parseInt(speed) > 20);

		hud.stop();
		// Twelve seconds give the app time to notice the lost link and hide the RPM gauge.
		host.waitFor(12000);
		assertFalse("RPM gauge still shown after the link dropped", isRpmShown());
		// Clearing the stored version first means the later equality proves the version was asked
		// for and stored again after the reconnect, not left over from the first link.
		PrefHelper.setMiniRomVersion(main, "");
		hud.start();
		host.waitFor(8000);
		assertEquals("HUDMINI_V18_2", PrefHelper.getMiniRomVersion(main));
		assertTrue(isRpmShown());
	}

	@Test
	public void theObdLineShowsTheOilGaugeBesideTheRpmGauge() {
		assertTrue(isRpmShown());
		View oil = main.findViewById(R.id.screen_main_oil_eveage);
		assertTrue("oil gauge not shown while the OBD line reports", oil != null && oil.isShown());
	}

	/**
	 * The RPM gauge is recognised by its unit label among the visible texts.
	 */
	private boolean isRpmShown() {
		return host.visibleTexts().contains("x1000 r/min");
	}

}
