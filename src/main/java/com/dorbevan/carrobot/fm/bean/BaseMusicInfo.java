/*
 * Holds the descriptive and play-state data for one song, shared by the local and remote song
 * types, and can be serialized whole. The constructor sets the id to "-1" and the song name, image
 * URL, artist, album and style to empty strings. It also clears both flags and zeroes the total
 * time, so these getters start non-null. The play progress and the item state are not set there
 * and start as null.
 */
package com.dorbevan.carrobot.fm.bean;

import java.io.Serializable;

public class BaseMusicInfo implements Serializable {
	/**
	 * A fixed serial version keeps saved instances readable as long as the field layout stays
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;
	private String mSongName;
	private String mArtist;
	private String mAlbum;
	private String mSytle;
	private String mPlayProgress;

	private boolean mIsFav;
	private boolean mIsHate;

	/**
	 * Starts as null, not NONE, because no constructor assigns it.
	 */
	private ItemState mState;

	private String mImageUrl;
	private String Id;
	/**
	 * An int, unlike the long duration kept by the remote subclass.
	 */
	private int mTotalTime;

	public enum ItemState {
		NONE,
		LOAD, // 还在加载中
		PLAY, // 正在播放的歌曲
		PAUS // 暂停中的歌曲
	}
	
	public BaseMusicInfo() {
		setId("-1");
		setmSongName("");
		setmImageUrl("");
		setmArtist("");
		setmAlbum("");
		setmSytle("");
		setmIsFav(false);
		setmIsHate(false);
		setmTotalTime(0);
	}

	public String getId() {
		return Id;
	}

	public void setId(String id) {
		Id = id;
	}

	public String getmSongName() {
		return mSongName;
	}

	public void setmSongName(String mSongName) {
		this.mSongName = mSongName;
	}

	public String getmArtist() {
		return mArtist;
	}

	public void setmArtist(String mArtist) {
		this.mArtist = mArtist;
	}

	public String getmAlbum() {
		return mAlbum;
	}

	public void setmAlbum(String mAlbum) {
		this.mAlbum = mAlbum;
	}

	public String getmSytle() {
		return mSytle;
	}

	public void setmSytle(String mSytle) {
		this.mSytle = mSytle;
	}

	public String getmPlayProgress() {
		return mPlayProgress;
	}

	public void setmPlayProgress(String mPlayProgress) {
		this.mPlayProgress = mPlayProgress;
	}

	public boolean ismIsFav() {
		return mIsFav;
	}

	public void setmIsFav(boolean mIsFav) {
		this.mIsFav = mIsFav;
	}

	public boolean ismIsHate() {
		return mIsHate;
	}

	public void setmIsHate(boolean mIsHate) {
		this.mIsHate = mIsHate;
	}

	public ItemState getmState() {
		return mState;
	}

	public void setmState(ItemState mState) {
		this.mState = mState;
	}

	public String getmImageUrl() {
		return mImageUrl;
	}

	public void setmImageUrl(String mImageUrl) {
		this.mImageUrl = mImageUrl;
	}

	public int getmTotalTime() {
		return mTotalTime;
	}

	public void setmTotalTime(int mTotalTime) {
		this.mTotalTime = mTotalTime;
	}
	
	@Override
	public String toString() {
		// Shows only the song name and image URL; both subclasses override this with their own
		// fields.
		return "[songName:"+mSongName+",mImageUrl"+mImageUrl+"]";
	}
}
