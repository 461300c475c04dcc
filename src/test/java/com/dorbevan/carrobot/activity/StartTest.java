package com.dorbevan.carrobot.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.Button;

import com.dorbevan.carrobot.R;
import com.dorbevan.host.DeviceHost;
import com.dorbevan.util.PrefHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The start as a user sees it: splash, permissions, help prompt, main screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

	@Test
	public void launcherActivityReachesMainScreen() {
		PrefHelper.setFreshHelp1(RuntimeEnvironment.getApplication(), false);
		DeviceHost host = new DeviceHost(true);
		assertEquals(SplashActivity.class, host.launch().getClass());
		host.waitFor(3000);
		Activity main = host.foreground();
		assertEquals(MainActivity.class, main.getClass());
		assertTrue(main.findViewById(R.id.main_screen_container_view).isShown());
	}
}
