/*
 * Feeds positions into EdogManager's aimless detector and reads the outcome from StatusModel's
 * CarStatus and from the texts the detector passes to its listener. The first test writes a track
 * file and replays it through ExtraLocationTracker. The second test injects a single fix into
 * AMapNavi and mutes the voice before the first detection. Time advances through seconds(), which
 * idles the main looper one second per step, and Thread.sleep is mixed in where real time matters.
 * tearDown releases the detector, clears its warning and stops playback so no state carries into
 * the next test.
 */
package com.dorbevan.carrobot.edog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.location.Location;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.amap.api.navi.AMapNavi;
import com.dorbevan.ailbs.edog.EDogEvent;
import com.dorbevan.ailbs.edog.EDogListener;
import com.dorbevan.ailbs.location.data.AILocation;
import com.dorbevan.carrobot.LauncherApplication;
import com.dorbevan.carrobot.bean.CarStatus;
import com.dorbevan.carrobot.model.StatusModel;
import com.dorbevan.util.ExtraLocationTracker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The electronic dog as the start wires it: the recorded track plays (ExtraLocationTracker), the
 * home screen's EdogManager runs the aimless mode, the speed camera of amap/facilities.tsv at
 * 39.9076,116.4200 (limit 60) is announced ahead and shown, then cleared once passed.
 */
@RunWith(RobolectricTestRunner.class)
public class EdogTest {

	private static final double LAT = 39.9076;
	/**
	 * This is the number of metres per degree of longitude at this latitude: 111320 ×
	 * cos(39.9076°) ≈ 85,400. So 20 m eastward is about 0.000234°, and the camera at 116.4200 lies
	 * about 600 m east of 116.4130.
	 */
	private static final double METRES_PER_DEGREE = 111320 * Math.cos(Math.toRadians(LAT));

	private final Context context = LauncherApplication.getAppContext();
	/**
	 * Every text passed to onEDogText, in order; the assertions read the list as one joined
	 * string.
	 */
	private final List<String> spoken = new ArrayList<>();
	private final EDogListener speech = new EDogListener() {
		@Override
		public void onEDogEvent(EDogEvent event) {
		}

		@Override
		public void onEDogText(String text) {
			spoken.add(text);
		}

		@Override
		public void onTip() {
		}

		@Override
		public void onGpsLocationChange(AILocation location) {
		}
	};

	@After
	public void tearDown() {
		EdogManager.getInstance().release(true);
		EdogManager.getInstance().clearWarning();
		ExtraLocationTracker.getInstance().stopPlayback();
	}

	private static CarStatus status() {
		return StatusModel.getInstance().getStatusBean();
	}

	private static void seconds(int n) {
		for (int i = 0; i < n; i++) {
			ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		}
	}

	@Test
	public void cameraAheadIsAnnouncedAndShownThenClearedOnceBehind() throws Exception {
		// east at 72 km/h from 116.4130 (the camera 600 m ahead); the first 300 lines are not replayed
		File dir = new File(Environment.getExternalStorageDirectory(), "carrobot/track");
		dir.mkdirs();
		try (FileWriter w = new FileWriter(new File(dir, "drive.txt"))) {
			// Each line is 20 m further east, and index 0 sits at 116.4130. At 72 km/h (20 m/s),
			// one line per second matches the speed, so the car reaches the camera at index 30,
			// about 30 s in.
			for (int i = -300; i < 60; i++) {
				w.write("2," + (116.4130 + 20.0 * i / METRES_PER_DEGREE) + "," + LAT + ",5.0,90.0,72.0,0\r\n");
			}
		}
		// commit writes the track_call_back pref synchronously, so the setting is in place before
		// startPlayback runs.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("track_call_back", true).commit();
		ExtraLocationTracker.getInstance().startPlayback(context);
		EdogManager.getInstance().initDetector(context, true);
		EdogManager.getInstance().addListener(speech);
		EdogManager.getInstance().startEdog();
		Thread.sleep(500); // the track loads on its own thread

		// After 2 s the car has moved about 40 m, leaving the camera about 560 m ahead, and
		// nothing shows yet. After 10 s it has moved about 200 m, leaving the camera about 400 m
		// ahead, and the limit and camera distance must be set.
		seconds(2);
		assertEquals(0, status().getLimitSpeed());
		assertFalse(status().isCameraMonitor());
		seconds(8);
		assertEquals(60, status().getLimitSpeed());
		assertTrue(status().isCameraMonitor());
		assertTrue(status().getCameraDistance() < 500);
		assertTrue(spoken.toString(), spoken.toString().contains("测速摄像，限速60公里"));

		// passed at about 30 s: the camera is behind, no more alerts; the monitor timer (real time)
		// clears the display after 4 s of moving without an alert
		seconds(22);
		spoken.clear();
		// Sixty rounds of a 100 ms real sleep plus 1 s of looper time. The sleeps give the
		// real-time monitor timer its 4 s, and the looper steps keep the track moving past the
		// camera.
		for (int i = 0; i < 60; i++) {
			Thread.sleep(100);
			seconds(1);
		}
		assertEquals(0, status().getLimitSpeed());
		assertFalse(status().isCameraMonitor());
		assertFalse(spoken.toString(), spoken.toString().contains("摄像"));
	}

	@Test
	public void voiceOffKeepsTheDisplayAndDropsTheRoadNotices() {
		AMapNavi navi = AMapNavi.getInstance(context);
		// setIsUseExtraGPSData must be on before setExtraGPSData for the navigator to take the
		// injected fix. The fix is at 116.4160, about 340 m west of the camera, heading east at 20
		// m/s.
		navi.setIsUseExtraGPSData(true);
		Location fix = new Location("gps");
		fix.setLatitude(LAT);
		fix.setLongitude(116.4160);
		fix.setBearing(90);
		fix.setSpeed(20);
		navi.setExtraGPSData(1, fix);
		EdogManager.getInstance().initDetector(context, false);
		EdogManager.getInstance().addListener(speech);
		EdogManager.getInstance().startEdog();
		// Muted right after startEdog and before any looper time passes, so even the first
		// detection runs with the voice off.
		EdogManager.getInstance().disableVoice();
		seconds(2);
		assertEquals(60, status().getLimitSpeed());
		assertTrue(status().isCameraMonitor());
		// With the voice off, the camera text still reaches the listener, but the road-state texts
		// 畅通 and 缓慢 must not.
		assertTrue(spoken.toString(), spoken.toString().contains("测速摄像"));
		assertFalse(spoken.toString(), spoken.toString().contains("畅通") || spoken.toString().contains("缓慢"));
	}
}
