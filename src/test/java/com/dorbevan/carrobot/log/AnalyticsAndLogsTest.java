package com.dorbevan.carrobot.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dorbevan.carrobot.countly.CountlyTracker;
import com.dorbevan.carrobot.countly.EventNameMapper;
import com.dorbevan.carrobot.log.evl.EvlLogBody;
import com.dorbevan.host.Backend;
import com.dorbevan.host.LogUpload;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;

/** Analytics events reach the agent under their mapped names; a full event log rotates and is uploaded. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsAndLogsTest {

	@After
	public void tearDown() {
		Backend.stop();
	}

	@Test
	public void eventsGoToTheAgentWithTheirMappedLabels() throws Exception {
		CountlyTracker.reportEvent(EventNameMapper.buildEvent("naviExit", null));
		CountlyTracker.reportEvent(EventNameMapper.buildEvent("naviSucessful", null));
		StringBuilder events = new StringBuilder();
		for (int i = 0; i < 50 && events.indexOf("naviSucessful") < 0; i++) {
			Thread.sleep(100);
			events.setLength(0);
			for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TalkingData")) {
				events.append(item.msg).append('\n');
			}
		}
		assertTrue(events.toString(), events.toString().contains("event [2]naviExit label=[2]选择退出导航次数\n"));
		assertTrue(events.toString(), events.toString().contains("event [2]naviSucessful label=[2]成功导航\n"));
	}

	@Test
	public void fullEventLogIsReplacedAndUploaded() throws Exception {
		Backend.start();
		Context context = RuntimeEnvironment.getApplication();
		LogManager.getInstance().init(context, "c0ffee5eed1e2b3d", 7L);
		for (int i = 0; i < 80 && LogUpload.received().isEmpty(); i++) {
			EvlLogBody body = new EvlLogBody(context);
			body.eventName = "%5B2%5DWifiDisplay-" + i;
			body.eventTime = i;
			LogManager.getInstance().writeLog(body);
		}
		for (int i = 0; i < 50 && LogUpload.received().isEmpty(); i++) {
			Thread.sleep(100);
		}
		assertEquals(1, LogUpload.received().size());
		byte[] upload = LogUpload.received().get(0);
		assertTrue(upload.length > 2048);
		assertEquals("\u0006Mario1\u0010c0ffee5eed1e2b3d\u0003evl", new String(upload, 0, 28, StandardCharsets.ISO_8859_1));
		File[] current = context.getFilesDir().listFiles((dir, name) -> name.startsWith("evl_"));
		assertEquals(1, current.length);
		assertTrue(current[0].length() < 2048);
	}
}
