package com.dorbevan.fotaupgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.dorbevan.aibase.http.base.ComNetParam;
import com.dorbevan.fotaupgrade.app.UpgradeChecker;
import com.dorbevan.fotaupgrade.app.UpgradeListener;
import com.dorbevan.fotaupgrade.app.upgrade.TaskHandle;
import com.dorbevan.fotaupgrade.app.upgrade.UpgradeFileHelper;
import com.dorbevan.host.Backend;
import com.dorbevan.host.UpdatePackage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The app update: the version check against the update server (a newer version released, then installed), and downloads that fail. */
@RunWith(RobolectricTestRunner.class)
public class AppUpgradeTest {

	private static final String SERVER = "http://upgrade.example/upgrade/";
	private final Context context = RuntimeEnvironment.getApplication();
	private final BlockingQueue<String> results = new LinkedBlockingQueue<String>();

	@Before
	public void setUp() throws Exception {
		Backend.start();
		// Makes sure the /sdcard directory exists before the helper is used.
		new File("/sdcard").mkdirs();
	}

	@After
	public void tearDown() {
		// Cancels any task the helper still runs before the backend stops.
		UpgradeFileHelper.getInstance().cancel();
		Backend.stop();
	}

	@Test
	public void releasedNewerVersionIsAnUpdateItsDownloadsCanFailAndOnceInstalledItIsNot() throws Exception {
		String params = ComNetParam.getCommonParam();
		UpdatePackage.release();
		String update = UpgradeChecker.fetchUpdateInfo(context, SERVER, params, apps(1));
		assertTrue(UpgradeFileHelper.hasUpgrade(context, params, update));
		JSONObject info = new JSONObject(update);
		assertEquals("carrobot_2.zip", info.getString("updateZipName"));

		UpgradeFileHelper.getInstance().init(new TaskHandle.TaskBuilder().setEnabled(true).setMode(TaskHandle.Mode_ZIP).build(), listener());
		// put changes info itself, so the zip name stays carrobot_9.zip until it is put back. That
		// name is expected to fail with category 1.
		UpgradeFileHelper.getInstance().download(context, params, info.put("updateZipName", "carrobot_9.zip").toString());
		assertEquals("failure 1 carrobot_9.zip", results.poll(10, TimeUnit.SECONDS));
		Thread.sleep(1000); // the helper lets its task go after telling the listener
		// The released name is restored here, along with a replaced md5, and this download is
		// expected to fail with category 2.
		UpgradeFileHelper.getInstance().download(context, params,
				info.put("updateZipName", "carrobot_2.zip").put("md5", "00000000000000000000000000000000").toString());
		assertEquals("failure 2 carrobot_2.zip", results.poll(10, TimeUnit.SECONDS));

		installedVersion(2);
		assertFalse(UpgradeFileHelper.hasUpgrade(context, params, UpgradeChecker.fetchUpdateInfo(context, SERVER, params, apps(2))));
	}

	/**
	 * For version 1 this gives {"apps":[{"pkg":"com.dorbevan.carrobot","vcode":1,"vname":"x"}]}.
	 */
	private static String apps(int versionCode) throws Exception {
		return new JSONObject().put("apps", new org.json.JSONArray().put(new JSONObject()
				.put("pkg", "com.dorbevan.carrobot").put("vcode", versionCode).put("vname", "x"))).toString();
	}

	@SuppressWarnings("deprecation")
	private void installedVersion(int versionCode) throws Exception {
		PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		info.versionCode = versionCode;
		shadowOf(context.getPackageManager()).installPackage(info);
	}

	private UpgradeListener listener() {
		return new UpgradeListener() {
			@Override
			public void onDownloadProgress(String protocol, String path, int catetory, long current, long total, long speed) {
			}

			@Override
			public void onFinished(boolean success, String file, String description) {
				results.add("finished " + success + " " + file);
			}

			@Override
			public void onFinishedDetail(boolean success, String file, String dst, String version, String description) {
			}

			@Override
			public void onFailure(int category, String file, String description) {
				results.add("failure " + category + " " + file);
			}
		};
	}
}
