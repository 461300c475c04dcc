/*
 * Drives two settings panels with the HUD linked, through the real overlay. It opens the settings
 * overlay with a UI action and calls each panel's show() directly. It types into the panels and
 * taps them through DeviceHost, then checks the toast text and what PrefHelper stored. The plate
 * panel runs first and is closed with back() before the speed panel opens.
 */
package com.dorbevan.carrobot.ui.set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.carrobot.android.socketconnect.socket.SocketClient;
import com.carrobot.hud.HudStandIn;
import com.dorbevan.carrobot.R;
import com.dorbevan.carrobot.hud.HudSteps;
import com.dorbevan.carrobot.sds.uiaction.UIAction;
import com.dorbevan.carrobot.sds.uiaction.UIActionDispatcher;
import com.dorbevan.host.DeviceHost;
import com.dorbevan.util.PrefHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * The settings overlay's panels with the HUD linked: the plate panel refuses a short plate with the
 * code's text and keeps a full one; the speed panel fits the two readings to 40 and 90 km/h, sends
 * the factors to the HUD and keeps them when the HUD takes them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingPanelsTest {

	private DeviceHost host;
	private HudStandIn hud;
	private final Context app = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() {
		host.close();
		hud.stop();
	}

	@Test
	public void plateIsCheckedAndTheSpeedFactorFittedAndSentToTheHud() throws Exception {
		hud = new HudStandIn(SocketClient.DEFAULT_PORT, new File("target/hud-test"));
		host = HudSteps.home(hud);
		host.waitFor(3000);
		UIAction open = new UIAction();
		open.setViewType(UIAction.ViewType.VIEW_SETTING);
		open.setViewAction(UIAction.ViewAction.VIEW_ACTION_SET_INI);
		// A VIEW_SETTING action with VIEW_ACTION_SET_INI opens the settings overlay. Both panels
		// are then found by id in the foreground activity.
		UIActionDispatcher.getInstance().dispatch(null, open);
		host.waitFor(1000);
		Activity main = host.foreground();

		((SetLimitCarView) main.findViewById(R.id.set_limit_car_prompt)).show();
		host.settle();
		assertTrue(host.type("et_car_number", "A12"));
		assertTrue(host.tap("bt_save_car_number"));
		// Three characters are refused, and the refusal uses the carnumber_no_null string.
		assertEquals(app.getString(R.string.carnumber_no_null), ShadowToast.getTextOfLatestToast());
		assertTrue(host.type("et_car_number", "a12345"));
		assertTrue(host.tap("bt_save_car_number"));
		assertEquals(app.getString(R.string.save_car_number_succeed), ShadowToast.getTextOfLatestToast());
		// The saved plate is expected in capitals behind 京, so "a12345" is stored as "京A12345".
		assertEquals("京A12345", PrefHelper.getLimitNumber(app));
		host.back();

		float[] before = PrefHelper.getVehicleRatios(app);
		// The defaults are factor 1 and offset 0. The wait below relies on the offset starting at
		// 0.
		assertEquals(1.0f, before[0], 1e-6);
		assertEquals(0.0f, before[1], 1e-6);
		((SetCarSpeedView) main.findViewById(R.id.set_car_speed_prompt)).show();
		host.settle();
		assertTrue(host.type("set_carrobot_speed_et_1", "45"));
		assertTrue(host.type("set_carrobot_speed_et_2", "95"));
		assertTrue(host.tap("set_car_speed_ok"));
		// Readings 45 and 90 against 40 and 90 give a slope of (90-40)/(95-45) = 1.0 and an offset
		// of 40-45 = -5. The ratios change only once the HUD has taken them, so this polls for up
		// to 20 × 250 ms = 5 s. A fitted offset of 0 would use up the whole wait.
		for (int i = 0; i < 20 && PrefHelper.getVehicleRatios(app)[1] == 0f; i++) {
			host.waitFor(250);
		}
		float[] fitted = PrefHelper.getVehicleRatios(app);
		assertEquals(1.0f, fitted[0], 1e-4);
		assertEquals(-5.0f, fitted[1], 1e-4);
	}
}
