package com.ximalaya.ting.android.opensdk.model.album;

import java.util.List;

/** Stand-in for the Ximalaya open SDK's page of albums (see CommonRequest), with the tag asked for. */
public class AlbumList {
	private final List<Album> albums;
	private final String tagName;

	public AlbumList(List<Album> albums, String tagName) {
		this.albums = albums;
		this.tagName = tagName;
	}

	public List<Album> getAlbums() {
		return albums;
	}

	public String getTagName() {
		return tagName;
	}
}
