package com.dorbevan.carrobot.fm.bean;

import com.ximalaya.ting.android.opensdk.model.track.Track;

/**
 * A Ximalaya song: the shared song fields plus the SDK track that XmlyPlayer hands to the SDK
 * player. The track is transient, so a serialized copy comes back without it.
 */
public class XmlyMusicInfo extends BaseMusicInfo {

	private static final long serialVersionUID = 1L;

	private transient Track track;

	public Track getTrack() {
		return track;
	}

	public void setTrack(Track track) {
		this.track = track;
	}
}
