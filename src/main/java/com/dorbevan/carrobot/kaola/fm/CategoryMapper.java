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

	/**
	 * The channel table as the FM screen and state machine see it, read from current: keys are
	 * the channel ids ("fm_funny"), values the names shown and spoken ("搞笑"), both in tab order.
	 */
	public static class FmChannelTable {

		public static String[] keys() {
			return current.getLabels();
		}

		public static String[] values() {
			return current.getValues();
		}

		/** The FM screen's names for values and keys: the tabs' names and their channel ids. */
		public static String[] getNames() {
			return values();
		}

		public static String[] getTypes() {
			return keys();
		}

		/**
		 * The name of a channel id, or null for an id the table lacks.
		 */
		public static String labelOf(String channel) {
			return mapValue(keys(), channel, values());
		}

		/** The FM manager's name for labelOf. */
		public static String getChannelName(String channel) {
			return labelOf(channel);
		}

		/**
		 * The voice command that selects each tab's channel, e.g. "播放搞笑频道".
		 */
		public static String[] getSdsBrainActions() {
			String[] names = current.getKeys();
			String[] actions = new String[names.length];
			for (int i = 0; i < names.length; i++) {
				actions[i] = "播放" + names[i] + "频道";
			}
			return actions;
		}

		/**
		 * The channel itself when the table has it, otherwise the first channel.
		 */
		public static String getType(String channel) {
			return indexIn(keys(), channel) >= 0 ? channel : keys()[0];
		}

		/**
		 * The channel after the given one, wrapping at the end; an unknown channel gives the first.
		 */
		public static String getNextChannel(String channel) {
			String[] keys = keys();
			return keys[(indexIn(keys, channel) + 1) % keys.length];
		}
	}
}
