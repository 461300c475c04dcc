/*
 * Same layout as the basic set but with five channels. It adds 本地 with label fm_local, which
 * getPlaylist has no branch for, so that channel requests with parameters 6, 10.
 */
package com.dorbevan.carrobot.kaola.fm;

public class MusicFmChannelsFull extends CyclicOptions {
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
				"搞笑","新闻","本地","脱口秀","音乐"
		};
		values = new String[]{
				"搞笑","新闻","本地","脱口秀","音乐"
		};
		labels = new String[]{
				"fm_funny","fm_news","fm_local","fm_talkshow","fm_music"
		};
	}

}
