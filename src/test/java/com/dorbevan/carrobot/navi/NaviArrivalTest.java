package com.dorbevan.carrobot.navi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.amap.standin.Position;
import com.dorbevan.carrobot.R;
import com.dorbevan.carrobot.ui.screen.manager.NaviManager.ScreenState;
import com.dorbevan.carrobot.ui.systembar.CarryUnitTextView;
import com.dorbevan.host.DeviceHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/** A place reached during guidance: the end report (distance, time, overspeed count), then home. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NaviArrivalTest {

	private DeviceHost host;

	@After
	public void tearDown() {
		System.clearProperty(Position.PROPERTY);
		host.close();
	}

	@Test
	public void arrivalShowsTheReport() {
		host = NaviSteps.home();
		NaviSteps.guide(host, "故宫博物院");

		CarryUnitTextView overspeed = host.foreground().findViewById(R.id.navigateion_report_overspeed_count_view);

		// the car reaches the gate of the palace: the device's position is there
		System.setProperty(Position.PROPERTY, "39.916345,116.397155");
		// the report stays up while it is spoken; the speaker here plays a sentence at once, so it
		// is read from the report view and the speech, and the screen's state from its log
		assertTrue("no home screen", NaviSteps.until(host, ScreenState.IDLE, 40000));
		assertTrue("no report screen", logged("NavigationScreenView", "ScreenState:NAVIEND"));
		assertEquals("0次", overspeed.getText().toString());
		assertTrue("the report was not spoken", logged("TTSManager", "超速0次"));
	}

	private static boolean logged(String tag, String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			if (item.msg.contains(text)) {
				return true;
			}
		}
		return false;
	}
}
