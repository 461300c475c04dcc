package com.ximalaya.ting.android.opensdk.model.track;

import java.util.List;

/** Stand-in for the Ximalaya open SDK's BatchTrackList (see CommonRequest): the tracks of one answer. */
public class BatchTrackList {
	private final List<Track> tracks;

	public BatchTrackList(List<Track> tracks) {
		this.tracks = tracks;
	}

	public List<Track> getTracks() {
		return tracks;
	}
}
