/*
 * Extends the base song data with a stream URL, a duration, the current play position and two
 * flags, one for caching and one for a save attempt. The constructor zeroes the duration and play
 * time and clears the cache flag; the save flag starts false from its initializer. Equality
 * compares song names only.
 */
package com.dorbevan.carrobot.fm.bean;

public class RemoteMusicInfo extends BaseMusicInfo {
	
	private static final long serialVersionUID = 1L;

	/** 播放歌曲的ＵＲＬ */
	private String mAudioUrl;

	/** 歌曲总的长度 */
	private long mDuration;
	
	/**播放到什么时间*/
	private long mPlayTime;
	
	/**歌曲是否已经缓存过*/
	private boolean isCache;
	
	private boolean isTrySave = false;
	
	public RemoteMusicInfo() {
		init();
	}
	
	/**
	 * Runs after the base constructor, so the base defaults are already in place.
	 */
	private void init(){
		mDuration = 0;
		mPlayTime = 0;
		isCache = false;
	}
	 
	/** 播放歌曲的ＵＲＬ */
	public String getmAudioUrl() {
		return mAudioUrl;
	}

	/** 播放歌曲的ＵＲＬ */
	public void setmAudioUrl(String mAudioUrl) {
		this.mAudioUrl = mAudioUrl;
	}

	/** 播放歌曲的总共时间 */
	public long getmDuration() {
		return mDuration;
	}

	/** 播放歌曲的总共时间 */
	public void setmDuration(long mDuration) {
		this.mDuration = mDuration;
	}

	/**播放到什么时间*/
	public long getmPlayTime() {
		return mPlayTime;
	}

	/**播放到什么时间*/
	public void setmPlayTime(long mPlayTime) {
		this.mPlayTime = mPlayTime;
	}

	/**歌曲是否已经缓存过*/
	public boolean isCache() {
		return isCache;
	}

	/**设置歌曲是否已经缓存过*/
	public void setCache(boolean isCache) {
		this.isCache = isCache;
	}

	public boolean isTrySave() {
		return isTrySave;
	}

	/**设置尝试保存*/
	public void setTrySaveState(boolean isTrySave) {
		this.isTrySave = isTrySave;
	}

	@Override
	public boolean equals(Object object) {
		// There is no identity check here, so an object with a null song name is not equal even to
		// itself.
		if(!(object instanceof RemoteMusicInfo)) {
			return false;
		}
		
		if(getmSongName() != null) {
			return getmSongName().equals(((RemoteMusicInfo)object).getmSongName());
		} else {
			return false;
		}
	}
	
	@Override
	public String toString() {
		// Prints the play time against the base total time rather than the duration; a new
		// instance named "Song" prints "-1>>Song>>false>>0/0".
		return getId()+">>"+getmSongName()+">>"+ismIsFav()+">>"+getmPlayTime()+"/"+getmTotalTime();
	}
}
