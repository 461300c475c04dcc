package com.ximalaya.ting.android.opensdk.model.track;

import com.ximalaya.ting.android.opensdk.model.PlayableModel;
import com.ximalaya.ting.android.opensdk.model.album.Album;

/**
 * Stand-in for the Ximalaya open SDK's track (see CommonRequest): title, album, creation time,
 * cover and the play URL XmPlayerManager plays.
 */
public class Track extends PlayableModel {
	private final String trackTitle;
	private final Album album;
	private final long createdAt;
	private final String coverUrlSmall;
	private final String playUrl;

	public Track(long dataId, String trackTitle, Album album, long createdAt, String coverUrlSmall, String playUrl) {
		super(dataId);
		this.trackTitle = trackTitle;
		this.album = album;
		this.createdAt = createdAt;
		this.coverUrlSmall = coverUrlSmall;
		this.playUrl = playUrl;
	}

	public String getTrackTitle() {
		return trackTitle;
	}

	public Album getAlbum() {
		return album;
	}

	/** Creation time in ms since 1970. */
	public long getCreatedAt() {
		return createdAt;
	}

	public String getCoverUrlSmall() {
		return coverUrlSmall;
	}

	public String getPlayUrl() {
		return playUrl;
	}
}
