package com.ximalaya.ting.android.opensdk.model.track;

import java.util.List;

/** Stand-in for the Ximalaya open SDK's TrackHotList (see CommonRequest): the tracks of one answer. */
public class TrackHotList {
	private final List<Track> tracks;

	public TrackHotList(List<Track> tracks) {
		this.tracks = tracks;
	}

	public List<Track> getTracks() {
		return tracks;
	}
}
