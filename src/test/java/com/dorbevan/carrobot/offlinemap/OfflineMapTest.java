package com.dorbevan.carrobot.offlinemap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps.MapsInitializer;
import com.dorbevan.carrobot.HomeSteps;
import com.dorbevan.carrobot.R;
import com.dorbevan.carrobot.ui.set.OfflineMapView;
import com.dorbevan.host.DeviceHost;
import com.dorbevan.util.PrefHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;


/**
 * Settings' 离线地图 panel on the home screen's activity (the settings page includes
 * screen_setting_offline_map_view): the provinces of the OfflineMapManager stand-in, a city
 * downloading with progress, paused and resumed, to done, the 4G dialog on mobile data with the
 * queue kept and resumed on Wi-Fi (MainActivity's network monitor), deletion, and the storage check. One test: the app's
 * singletons live for the JVM, so the host launches once.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OfflineMapTest {

	private DeviceHost host;
	private OfflineMapView panel;

	@After
	public void tearDown() {
		host.close();
	}

	private void openPanel() {
		host = HomeSteps.firstStart();
		Activity main = host.foreground();
		ViewGroup content = main.findViewById(android.R.id.content);
		panel = (OfflineMapView) main.getLayoutInflater().inflate(R.layout.screen_setting_offline_map_view, content, false);
		content.addView(panel);
		panel.show();
		host.settle();
	}

	/** The status button of the row whose name starts with name. */
	private TextView row(String name) {
		ListView list = panel.findViewById(R.id.id_listview_offline);
		for (int i = 0; i < list.getChildCount(); i++) {
			View child = list.getChildAt(i);
			if (((TextView) child.findViewById(R.id.name)).getText().toString().startsWith(name)) {
				return child.findViewById(R.id.download_status_image);
			}
		}
		throw new AssertionError(name + " not in " + host.visibleTexts());
	}

	private void seconds(int n) {
		ShadowLooper.idleMainLooper(n, java.util.concurrent.TimeUnit.SECONDS);
		host.settle();
	}

	@Test
	public void downloadsOnWifiTheMobileDialogTheQueueResumedDeletionAndTooLittleStorage() throws Exception {
		openPanel();
		host.wifi();
		assertTrue(host.visibleTexts().toString(), host.visibleTexts().contains("北京市(当前省市)"));
		assertTrue(host.visibleTexts().contains("全国基础包"));
		assertTrue(((TextView) panel.findViewById(R.id.tv_offline_sdcard_size)).getText().toString().startsWith("可用"));

		// on Wi-Fi: progress, then done
		row("北京市").performClick();
		seconds(5);
		assertEquals("暂停", row("北京市").getText().toString());
		View bar = ((View) row("北京市").getParent()).findViewById(R.id.item_pb);
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertTrue(((android.widget.ProgressBar) bar).getProgress() > 0);
		// paused the row offers 继续, and a tap on it resumes
		Thread.sleep(600);
		row("北京市").performClick();
		seconds(1);
		assertEquals("继续", row("北京市").getText().toString());
		Thread.sleep(600);
		row("北京市").performClick();
		seconds(3);
		assertEquals("暂停", row("北京市").getText().toString());
		seconds(40);
		assertEquals("删除", row("北京市").getText().toString());
		assertEquals("", PrefHelper.getOfflineMapUserNeedDownloadProvince(panel.getContext()));

		// on mobile data the dialog asks; the queue is kept and resumes on Wi-Fi
		host.network(true);
		row("天津市").performClick();
		host.settle();
		assertTrue(host.visibleTexts().toString(), host.visibleTexts().contains("当前是移动网络，继续下载会使用流量，要继续吗？"));
		assertEquals("天津市", PrefHelper.getOfflineMapUserNeedDownloadProvince(panel.getContext()));
		assertTrue(host.tap("id_ll_dialog_cancle"));
		seconds(3);
		assertEquals("下载", row("天津市").getText().toString());
		host.wifi();
		seconds(3);
		assertEquals("暂停", row("天津市").getText().toString());
		seconds(45);
		assertEquals("删除", row("天津市").getText().toString());

		// a downloaded city is deleted
		Thread.sleep(600);
		row("北京市").performClick();
		host.settle();
		assertTrue(host.visibleTexts().contains("确定删除这个离线地图吗？"));
		assertTrue(host.tap("id_ll_dialog_ok"));
		seconds(3);
		assertEquals("下载", row("北京市").getText().toString());

		// too little storage: the code's own message
		ShadowStatFs.registerStats(MapsInitializer.sdcardDir, 1000, 10, 10);
		Thread.sleep(600);
		row("北京市").performClick();
		host.settle();
		assertTrue(host.visibleTexts().toString(), host.visibleTexts().contains("存储空间不足，无法下载离线地图"));
		assertTrue(host.tap("id_ll_single_confirm"));
		assertEquals("", PrefHelper.getOfflineMapUserNeedDownloadProvince(panel.getContext()));
	}
}
