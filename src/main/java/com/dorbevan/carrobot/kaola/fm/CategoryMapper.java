package com.dorbevan.carrobot.kaola.fm;

public class CategoryMapper {
	/**
	 * Starts on the full channel table. useAltTable and useDefaultTable swap it for every caller.
	 */
	public static CyclicOptions current = null;

	static {
		current = new MusicFmChannelsFull();
	}

	public static void useAltTable() {
		current = new MusicFmChannelsBasic();
	}

	public static void useDefaultTable() {
		current = new MusicFmChannelsFull();
	}

	public static int indexIn(String[] li, String value) {
		for (int i = 0; i < li.length; i++) {
			if (li[i].equals(value)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Maps by position: the index of from_value in from picks the entry of to. Returns null when
	 * the value is absent or to is shorter.
	 */
	public static String mapValue(String[] from, String from_value, String[] to) {
		int index = indexIn(from, from_value);
		if (index >= 0 && index < to.length) {
			return to[index];
		}
		return null;
	}

	public static String mapLabel(String key) {
		return mapValue(current.getKeys(), key, current.getLabels());
	}
}
