/*
 * Adds a file path to the base song data and builds cleaned copies of the title, artist and album
 * for JSON output. Each cleaned getter deletes every run of ten or more ASCII letters or digits,
 * and toJson puts the three results under the title, artist and album keys. Equality is decided by
 * song name alone.
 */
package com.dorbevan.carrobot.fm.bean;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalMusicInfo extends BaseMusicInfo {

	private static final long serialVersionUID = 1L;
	/**
	 * For example "Track_AB12CD34EF56" becomes "Track_", since the twelve-character run after the
	 * underscore matches, while "Song123" is too short to match and stays.
	 */
	public static final String replaceLongNumCharactor = "[a-zA-Z0-9]{10,}";

	// 所在路径
	private String path;
	public LocalMusicInfo()
	{
		super();
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	/**
	 * 过滤本地歌曲中名字含有10个以上数字的英文
	 */
	public String getNoEnAlbum() {
		// Throws NullPointerException if the album was set to null; the constructor default is an
		// empty string.
		return getmAlbum().replaceAll(replaceLongNumCharactor, "");
	}

	/**
	 * 过滤本地歌曲中名字含有10个以上数字的英文
	 */
	public String getNoEnArtist() {
		return getmArtist().replaceAll(replaceLongNumCharactor, "");
	}

	/**
	 * 过滤本地歌曲中名字含有10个以上数字的英文
	 */
	public String getNoEnName() {
		return getmSongName().replaceAll(replaceLongNumCharactor, "");
	}

	@Override
	public String toString() {
		return "MusicInfo [id=" + getId() + ", title=" + getmSongName()
				+ ", artist=" + getmArtist() + ", album=" + getmAlbum() + "]";
	}
	
	public JSONObject toJson() throws JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("title", getNoEnName());
		jsonObject.put("artist", getNoEnArtist());
		jsonObject.put("album", getNoEnAlbum());
		return jsonObject;
	}

	@Override
	public boolean equals(Object object) {
		if (this == object)
			return true;
		if (!(object instanceof LocalMusicInfo))
			return false;

		LocalMusicInfo music = (LocalMusicInfo) object;
		// With a null song name this object equals nothing except itself, which the identity check
		// above already caught.
		if (getmSongName() != null) {
			return getmSongName().equals(music.getmSongName());
		} else {
			return false;
		}
	}
}
