package com.dorbevan.carrobot.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.dorbevan.carrobot.R;
import com.dorbevan.host.DeviceHost;
import com.quavador.standin.HeardSpeech;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The wake word on the home screen opens the listening screen with its help entries; back closes it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ListeningScreenTest {

	private DeviceHost host;

	@After
	public void tearDown() {
		host.close();
	}

	@Test
	public void wakeWordShowsTheListeningScreenAndBackClosesIt() {
		host = new DeviceHost(true);
		host.launch();
		host.waitFor(5000);
		assertTrue(host.tap("fresh_help_close"));
		Activity main = host.foreground();
		assertEquals(MainActivity.class, main.getClass());

		HeardSpeech.say("萝卜");
		assertTrue("no listening screen", waitForListening(main, true));
		assertTrue(host.visibleTexts().contains(main.getString(R.string.prompt_tip_txt)));
		assertTrue(host.visibleTexts().contains("导航"));

		host.back();
		assertTrue("the listening screen stays after back", waitForListening(main, false));
	}

	private boolean waitForListening(Activity main, boolean shown) {
		for (int i = 0; i < 40; i++) {
			host.waitFor(250);
			View prompt = main.findViewById(R.id.prompt_root_view);
			if ((prompt != null && prompt.isShown()) == shown) {
				return true;
			}
		}
		return false;
	}
}
