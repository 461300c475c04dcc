/*
 * Pins the observable rules of several small helpers with plain assertions: plate checking, OBD
 * trouble-code classification, the FM channel tables, how LifecycleCallback routes ready calls,
 * and SettingItem equality.
 */
package com.dorbevan.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorbevan.aicar.obd.data.AIObdErrorData;
import com.dorbevan.carrobot.kaola.fm.CategoryMapper;

import org.junit.Test;

/** Rules of small helper classes: plates, OBD trouble codes, channels, lifecycle callbacks, setting rows. */
public class RestRulesTest {

	@Test
	public void plateNeedsProvinceCityLetterAndFiveSigns() {
		// An accepted plate is a province character, an upper-case letter and five upper-case
		// letters or digits, as in 粤B8K3Z9; the rejected cases cover lower case, the letter I,
		// four signs, a first character the check does not accept, and null.
		assertTrue(CarNumberUtils.isCarNumber("京A12345"));
		assertTrue(CarNumberUtils.isCarNumber("粤B8K3Z9"));
		assertFalse(CarNumberUtils.isCarNumber("京a12345"));   // callers upper-case first
		assertFalse(CarNumberUtils.isCarNumber("京I12345"));   // no I or O on plates
		assertFalse(CarNumberUtils.isCarNumber("京A1234"));
		assertFalse(CarNumberUtils.isCarNumber("港A12345"));
		assertFalse(CarNumberUtils.isCarNumber(null));
	}

	@Test
	public void troubleCodeLetterNamesTheSystem() {
		assertEquals(AIObdErrorData.ErrType.PowerSystem, AIObdErrorData.parserErrType("P0301"));
		// The leading space and lower-case u still give Circuit, so the parser must tolerate both;
		// an unknown letter or an empty string gives null rather than an exception.
		assertEquals(AIObdErrorData.ErrType.Circuit, AIObdErrorData.parserErrType(" u0100"));
		assertNull(AIObdErrorData.parserErrType("X1234"));
		assertNull(AIObdErrorData.parserErrType(""));
	}

	@Test
	public void channelTableStepsAndWrapsInTabOrder() {
		// The channel table is static state switched by these calls, so the test starts from the
		// default table and the finally block restores it for other tests.
		CategoryMapper.useDefaultTable();
		assertEquals("fm_news", CategoryMapper.FmChannelTable.getNextChannel("fm_funny"));
		assertEquals("fm_funny", CategoryMapper.FmChannelTable.getNextChannel("fm_music"));
		// fm_private yields the same successor as fm_music, namely fm_funny.
		assertEquals("fm_funny", CategoryMapper.FmChannelTable.getNextChannel("fm_private"));
		assertEquals("本地", CategoryMapper.FmChannelTable.labelOf("fm_local"));
		CategoryMapper.useAltTable();
		try {
			assertEquals("fm_funny", CategoryMapper.FmChannelTable.getType("fm_local"));
			assertEquals("新闻频道", CategoryMapper.FmChannelTable.labelOf("fm_news"));
		} finally {
			CategoryMapper.useDefaultTable();
		}
	}

	@Test
	public void registryCallReachesEachListenerUnderTheNamesItOverrides() {
		final StringBuilder heard = new StringBuilder();
		CallbackRegistry.LifecycleCallback[] listeners = {
			new CallbackRegistry.LifecycleCallback() {
				@Override public void onReady() { heard.append("ready "); }
				@Override public void onNotReady() { heard.append("notReady "); }
			},
			new CallbackRegistry.LifecycleCallback() {
				@Override public void onNetworkConnected() { heard.append("connected "); }
				@Override public void onNetworkDisconnected() { heard.append("disconnected "); }
			},
			new CallbackRegistry.LifecycleCallback() {
				@Override public void onNetworkAvailable() { heard.append("available "); }
				@Override public void onNetworkUnavailable() { heard.append("unavailable "); }
			},
			new CallbackRegistry.LifecycleCallback() {
				@Override public void onLauncherReady() { heard.append("launcherReady "); }
				@Override public void onLauncherDestroy() { heard.append("launcherDestroy "); }
			},
		};
		// The registry tells every listener onReady, then onNotReady.
		for (CallbackRegistry.LifecycleCallback listener : listeners) {
			listener.onReady();
		}
		for (CallbackRegistry.LifecycleCallback listener : listeners) {
			listener.onNotReady();
		}
		// The expected text follows the two loops: all four ready-side texts come first, then all
		// four not-ready ones, so onReady on a listener that overrides only onNetworkConnected
		// must append "connected".
		assertEquals("ready connected available launcherReady "
				+ "notReady disconnected unavailable launcherDestroy ", heard.toString());
	}

	@Test
	public void settingRowsSharingTheTextUnderTheirHeadingStayApart() {
		com.dorbevan.carrobot.bean.SettingItem rom = new com.dorbevan.carrobot.bean.SettingItem();
		rom.setLabel("系统升级");
		rom.setTitle("need_hand_set_prompt");
		com.dorbevan.carrobot.bean.SettingItem ble = new com.dorbevan.carrobot.bean.SettingItem();
		ble.setLabel("蓝牙遥控器");
		ble.setTitle("need_hand_set_prompt");
		// Both rows have the same title and different labels, so equals must weigh the label to
		// keep them apart.
		assertFalse(rom.equals(ble));
	}
}
