/*
 * Brings up a first-start home screen with the backend running, switches the host's network off,
 * and asks by voice to navigate. The test expects the common error overlay's no-network text,
 * while the call error layout stays hidden. Switching the network back on must change
 * StatusModel's state to WAP_CONNECT.
 */
package com.dorbevan.carrobot.ui.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.dorbevan.carrobot.R;
import com.dorbevan.carrobot.model.StatusModel;
import com.dorbevan.host.DeviceHost;
import com.dorbevan.util.NetUtil;
import com.quavador.standin.HeardSpeech;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * ErrTipManager's overlay: with the network off, navigation asked shows the navigation error; the
 * network's going and coming back reach the status model that the status bar's network view reads.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ErrorOverlayTest {

	private DeviceHost host;
	private Activity main;

	@After
	public void tearDown() {
		host.close();
	}

	@Test
	public void navigationWithoutNetworkShowsTheOverlay() throws Exception {
		host = ErrorOverlaySteps.home();
		main = host.foreground();
		host.network(false);
		// StatusModel must already read NO_CONNECT straight after the switch, before any voice
		// step runs.
		assertEquals(NetUtil.NetState.NO_CONNECT, StatusModel.getInstance().getNetState());
		HeardSpeech.say("萝卜");
		host.waitFor(4000);
		HeardSpeech.say("导航去天坛公园");
		// waitForText polls every 250 ms for up to 15 s until the shown text matches exactly.
		assertTrue("no error overlay", ErrorOverlaySteps.waitForText(host, main, R.id.comm_error_tip_textview, "网络未连接，暂时无法导航"));
		assertFalse(main.findViewById(R.id.callErrorLayout).isShown());

		host.network(true);
		assertEquals(NetUtil.NetState.WAP_CONNECT, StatusModel.getInstance().getNetState());
	}
}
