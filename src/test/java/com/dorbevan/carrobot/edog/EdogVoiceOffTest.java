/*
 * Counts what TTSManager has finished speaking by scanning its Robolectric log for onComplete
 * entries. The count checks that the road notice 前方道路 is spoken once at start and not again after
 * the voice command turns it off. The command is given through HeardSpeech as the wake word
 * followed by the sentence, and the prefs are then read directly.
 */
package com.dorbevan.carrobot.edog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorbevan.carrobot.HomeSteps;
import com.dorbevan.carrobot.LauncherApplication;
import com.dorbevan.host.DeviceHost;
import com.dorbevan.util.PrefHelper;
import com.quavador.standin.HeardSpeech;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/**
 * 关闭电子狗播报 said on the home screen turns the road broadcast setting off, which the home screen
 * applies when it shows again (EdogManager.disableVoice): its e-dog starts without the road notice.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EdogVoiceOffTest {

	private DeviceHost host;

	@After
	public void tearDown() {
		host.close();
	}

	@Test
	public void roadNoticesStopWhenSaid() {
		host = HomeSteps.firstStart();
		host.waitFor(2000);
		assertEquals(1, spoken("前方道路"));

		HeardSpeech.say("萝卜");
		HeardSpeech.say("关闭电子狗播报");
		// Waits up to 80 × 250 ms, 20 s of device time, for the confirmation to be spoken.
		for (int t = 0; t < 80 && spoken("路况播报已关闭") == 0; t++) {
			host.waitFor(250);
		}
		assertEquals(1, spoken("路况播报已关闭"));
		assertFalse(PrefHelper.isRoadStateOn(LauncherApplication.getAppContext()));
		assertTrue(PrefHelper.isWatchDogStateOn(LauncherApplication.getAppContext()));

		// Going back shows the home screen again (投屏帮助 is visible), which is where the setting is
		// applied. The count of 前方道路 must still be 1.
		host.back();
		host.waitFor(3000);
		assertTrue(host.visibleTexts().toString(), host.visibleTexts().contains("投屏帮助"));
		assertEquals(1, spoken("前方道路"));
	}

	/**
	 * Counts TTSManager log lines that start with onComplete and contain "refText:" followed by
	 * the text. Because this is a substring match, a longer reference text that begins with the
	 * text also counts.
	 */
	private static int spoken(String text) {
		int n = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TTSManager")) {
			if (item.msg.startsWith("onComplete") && item.msg.contains("refText:" + text)) {
				n++;
			}
		}
		return n;
	}
}
