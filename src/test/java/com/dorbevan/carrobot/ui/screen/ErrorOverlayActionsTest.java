package com.dorbevan.carrobot.ui.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.dorbevan.carrobot.R;
import com.dorbevan.carrobot.sds.SdsBrain;
import com.dorbevan.carrobot.sds.uiaction.UIAction;
import com.dorbevan.carrobot.sds.uiaction.UIActionDispatcher;
import com.dorbevan.carrobot.ui.screen.manager.ErrTipManager;
import com.dorbevan.carrobot.ui.screenfragment.ScreenContainerView;
import com.quavador.AIError;
import com.dorbevan.host.DeviceHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * The error overlay on the managers' error actions: no position for navigation (the dialog's
 * answer to error 34) shows the navigation error; the phone-link error shows its own text; the
 * music error shows the network text and jumps to the FM page after 4 s, once for errors that
 * come within that time.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ErrorOverlayActionsTest {

	private DeviceHost host;
	private Activity main;

	@After
	public void tearDown() {
		host.close();
	}

	@Test
	public void positionCallAndMusicErrors() throws Exception {
		host = ErrorOverlaySteps.home();
		main = host.foreground();
		// no position when a place is searched: PoiQueryTask's error 34
		SdsBrain.getInstance().handleError(new AIError(34, "定位失败"));
		assertTrue("no position error", ErrorOverlaySteps.waitForText(host, main, R.id.comm_error_tip_textview, "定位失败，暂时无法导航"));

		show("{\"domain\":\"DOMAIN_CALLOUT\",\"action\":\"ERR_CALLPAGE\"}", null);
		assertTrue("no call error", ErrorOverlaySteps.waitForText(host, main, R.id.call_error_tip_textview,
				main.getString(R.string.bluetooth_not_connected, "Carrobot-HUD")));
		assertFalse(main.findViewById(R.id.commErrorLayout).isShown());

		// the FM page itself is the music tests' concern: the jump is seen at the navigator the overlay calls
		final ScreenContainerView.ViewNavigator navigator = ErrTipManager.getInstance().getJumper();
		final List<UIAction> toFm = new ArrayList<>();
		ErrTipManager.getInstance().setJumper((ScreenContainerView.ViewNavigator) Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] {ScreenContainerView.ViewNavigator.class}, (proxy, method, args) -> {
					if (method.getName().equals("onFmAction")) {
						toFm.add((UIAction) args[0]);
						return null;
					}
					return method.invoke(navigator, args);
				}));
		show(MUSIC_ERROR, navigator);
		assertTrue("no music error", ErrorOverlaySteps.waitForText(host, main, R.id.comm_error_tip_textview, "网络断开，正在重新连接"));
		host.waitFor(3500);
		assertTrue(toFm.isEmpty());
		host.waitFor(1000);
		assertEquals(1, toFm.size());
		assertEquals(UIAction.ViewType.VIEW_FM, toFm.get(0).getViewType());
		assertEquals(UIAction.ViewAction.VIEW_ACTION_DIS, toFm.get(0).getViewAction());

		// the error again within the 4 s: one jump, 4 s after the last
		show(MUSIC_ERROR, navigator);
		host.waitFor(1000);
		show(MUSIC_ERROR, navigator);
		host.waitFor(3500);
		assertEquals(1, toFm.size());
		host.waitFor(1000);
		assertEquals(2, toFm.size());
	}

	private static final String MUSIC_ERROR = "{\"domain\":\"DOMAIN_KAOLAFM\",\"action\":\"ERR_MUSICPAGE\"}";

	/** The action as the dialog's view task sends it, or, with a navigator, as FmManager hands its error on. */
	private void show(String json, ScreenContainerView.ViewNavigator navigator) throws Exception {
		UIAction action = UIAction.fromJson(new JSONObject(json));
		if (navigator == null) {
			UIActionDispatcher.getInstance().dispatch(null, action);
		} else {
			navigator.onErrorTipAction(action);
		}
		host.settle();
	}
}
