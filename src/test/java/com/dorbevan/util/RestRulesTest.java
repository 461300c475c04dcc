package com.dorbevan.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorbevan.aicar.obd.data.AIObdErrorData;
import com.dorbevan.carrobot.kaola.fm.CategoryMapper;

import org.junit.Test;

/** Rules of rest-area classes the jobs lean on: plates, OBD trouble codes, channels. */
public class RestRulesTest {

	@Test
	public void plateNeedsProvinceCityLetterAndFiveSigns() {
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
		assertEquals(AIObdErrorData.ErrType.Circuit, AIObdErrorData.parserErrType(" u0100"));
		assertNull(AIObdErrorData.parserErrType("X1234"));
		assertNull(AIObdErrorData.parserErrType(""));
	}

	@Test
	public void channelTableStepsAndWrapsInTabOrder() {
		CategoryMapper.useDefaultTable();
		assertEquals("fm_news", CategoryMapper.FmChannelTable.getNextChannel("fm_funny"));
		assertEquals("fm_funny", CategoryMapper.FmChannelTable.getNextChannel("fm_music"));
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
}
