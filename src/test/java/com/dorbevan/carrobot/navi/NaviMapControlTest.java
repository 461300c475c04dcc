/*
 * Starts guidance to 北京站, reads the map camera through MainActivity's map view, and sends two
 * voice commands, each after NaviSteps.wake. Each command must first be spoken back, which is
 * found by polling the TTSManager log. A second later the camera must have changed: zoom from 17
 * to 18, then bearing to 0.
 */
package com.dorbevan.carrobot.navi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.amap.api.maps.model.CameraPosition;
import com.dorbevan.carrobot.activity.MainActivity;
import com.dorbevan.host.DeviceHost;
import com.quavador.standin.HeardSpeech;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/** While guiding, 放大地图 and 北朝上 said after the wake word turn the navigation map and are acknowledged. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NaviMapControlTest {

	private DeviceHost host;

	@After
	public void tearDown() {
		host.close();
	}

	@Test
	public void zoomAndNorthUpByVoice() {
		host = NaviSteps.home();
		NaviSteps.guide(host, "北京站");
		// The 2 s wait lets the guidance camera settle before its starting zoom of 17 is checked.
		host.waitFor(2000);
		assertEquals(17f, camera().zoom, 0.01f);

		NaviSteps.wake(host);
		HeardSpeech.say("放大地图");
		assertTrue("not acknowledged", spoken("地图已放大", 20000));
		host.waitFor(1000);
		assertEquals(18f, camera().zoom, 0.01f);

		// If the bearing were already 0, the north-up check would pass without the command doing
		// anything.
		assertTrue("the camera already points north", camera().bearing != 0f);
		NaviSteps.wake(host);
		HeardSpeech.say("北朝上");
		assertTrue("not acknowledged", spoken("已切换为正北朝上", 20000));
		host.waitFor(1000);
		assertEquals(0f, camera().bearing, 0.01f);
	}

	private CameraPosition camera() {
		return ((MainActivity) host.foreground()).getMapView().getMap().getCameraPosition();
	}

	/**
	 * Polls every 250 ms until timeoutMs, so 20000 gives 80 checks. It matches any TTSManager line
	 * containing refText: followed by the text. Lines logged before the call also count, because
	 * the log is never cleared here.
	 */
	private boolean spoken(String text, long timeoutMs) {
		for (long t = 0; t < timeoutMs; t += 250) {
			for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TTSManager")) {
				if (item.msg.contains("refText:" + text)) {
					return true;
				}
			}
			host.waitFor(250);
		}
		return false;
	}
}
