package com.ximalaya.ting.android.opensdk.model.album;

/** Stand-in for the Ximalaya open SDK's album (see CommonRequest). */
public class Album {
	private final long id;
	private final String albumTitle;

	public Album(long id, String albumTitle) {
		this.id = id;
		this.albumTitle = albumTitle;
	}

	public long getId() {
		return id;
	}

	public String getAlbumTitle() {
		return albumTitle;
	}
}
