/*
 * Supplies four FM channels to CyclicOptions as three parallel arrays set in init, so index i of
 * keys, values and labels describes one channel.
 */
package com.dorbevan.carrobot.kaola.fm;

public class MusicFmChannelsBasic extends CyclicOptions {
	@Override
	public String[] getKeys() {
		return keys;
	}

	@Override
	public String[] getValues() {
		return values;
	}

	@Override
	public String[] getLabels() {
		return labels;
	}

	@Override
	protected void init() {
		keys = new String[]{
				"搞笑","新闻","脱口秀","音乐"
		};
		values = new String[]{
				"搞笑频道","新闻频道","脱口秀","音乐频道"
		};
		labels = new String[]{
				"fm_funny","fm_news","fm_talkshow","fm_music"
		};
	}

}
