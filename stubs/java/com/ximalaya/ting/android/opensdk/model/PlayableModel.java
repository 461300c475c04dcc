package com.ximalaya.ting.android.opensdk.model;

/**
 * Stand-in for the Ximalaya open SDK's playable item (see CommonRequest): what the player plays,
 * known by its id.
 */
public class PlayableModel {
	private final long dataId;

	protected PlayableModel(long dataId) {
		this.dataId = dataId;
	}

	public long getDataId() {
		return dataId;
	}
}
