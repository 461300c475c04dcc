/*
 * Starts the backend, then the app, and waits 3 s for the start-up registration. It then checks
 * that the WeChat view ids were written to the database and that the operation config and its
 * files were written to the cache's "operator" directory. tearDown closes the host and stops the
 * backend.
 */
package com.dorbevan.carrobot.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbevan.carrobot.HomeSteps;
import com.dorbevan.carrobot.LauncherApplication;
import com.dorbevan.commons.db.entity.WxResId;
import com.dorbevan.commons.db.helper.WxResIdHelper;
import com.dorbevan.host.Backend;
import com.dorbevan.host.DeviceHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/** The app's server side as the start runs it: registration at start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h480dp-land-mdpi")
public class ServerSideTest {

	private DeviceHost host;

	@After
	public void tearDown() {
		host.close();
		Backend.stop();
	}

	@Test
	public void registrationAppliesTheWeChatViewIdsAndTheOperationItems() throws Exception {
		Backend.start();
		host = HomeSteps.firstStart();
		host.waitFor(3000);
		Map<Long, String> ids = new HashMap<Long, String>();
		// Maps every stored row's resource id to its name; id 1100 must map to the expected view
		// id.
		for (WxResId id : WxResIdHelper.getInstance(LauncherApplication.getContext()).queryWxResIds()) {
			ids.put(id.getResId(), id.getName());
		}
		assertEquals("com.tencent.mm:id/alm", ids.get(1100L));
		File dir = new File(LauncherApplication.getContext().getCacheDir(), "operator");
		String conf = new String(Files.readAllBytes(new File(dir, "localConf.json").toPath()), StandardCharsets.UTF_8);
		// The "spring" item must be in the config with both its image and its audio marked done.
		assertTrue(conf, conf.contains("\"spring\"") && conf.contains("\"imgDone\":true") && conf.contains("\"audioDone\":true"));
		// The image follows the id-version.image naming that OperationItemTest also uses.
		assertEquals(174, new File(dir, "spring-1.image").length());
	}
}
