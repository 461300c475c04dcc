/*
 * Builds a Robolectric connectivity state in which the active and mobile network info is a
 * connected mobile link and the Wi-Fi info is null. It then sends one CONNECTIVITY_ACTION
 * broadcast straight to two receivers. NetworkObserver's receiver must report a single true to its
 * callback, and BaseService's connectivityReceiver must set networkOk.
 */
package com.dorbevan.carrobot.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dorbevan.util.NetworkObserver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

/** A head unit without Wi-Fi: its Wi-Fi info is null, and both connectivity receivers go by the mobile link. */
@RunWith(RobolectricTestRunner.class)
public class NoWifiConnectivityTest {

	@Test
	public void mobileLinkCountsWhenTheDeviceHasNoWifi() {
		Application app = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(cm).setActiveNetworkInfo(mobile);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
		// Null Wi-Fi info is the device without Wi-Fi, so both receivers must judge the link
		// without a Wi-Fi entry.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		Intent broadcast = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);

		List<Boolean> states = new ArrayList<>();
		// states::add records each state the observer reports, and exactly one true is expected
		// for the one broadcast.
		new NetworkObserver(app, states::add).receiver.onReceive(app, broadcast);
		assertEquals(List.of(true), states);

		// get() hands back the service instance without starting it, so its receiver is called
		// directly instead of through a registration.
		BaseService service = Robolectric.buildService(BaseService.class).get();
		service.connectivityReceiver.onReceive(app, broadcast);
		assertTrue(service.networkOk);
	}
}
