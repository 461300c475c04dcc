/*
 * Implements FmCallback by forwarding each event to a MusicHttpApi built with the application
 * context. Categories fetch a playlist, music requests run a search, single track events send a
 * favourite entry and lists send listen history.
 */
package com.dorbevan.carrobot.kaola.fm;

import com.dorbevan.carrobot.LauncherApplication;
import com.dorbevan.carrobot.fm.bean.BaseMusicInfo;
import com.dorbevan.carrobot.fm.bean.RemoteMusicInfo;

import java.util.List;

public class RemoteMusicProvider implements FmCallback {
	private MusicHttpApi musicApi;
	private static String logTag = "MusicRemoteGet";
	public RemoteMusicProvider() {
		musicApi = new MusicHttpApi(LauncherApplication.getAppContext());
	}
	

	@Override
	public void onCategory(String type, ListCallback callback, String requestId) {
		musicApi.getPlaylist(type, callback, requestId);
	}
	
	

	/**
	 * command is ignored; only the music fields reach the search request.
	 */
	@Override
	public void onMusicRequest(String command, BaseMusicInfo music, final FmCallback.ListCallback callback, String requestId) {
		musicApi.searchMusic(music, callback, requestId);
	}
	
	@Override
	public void onRemoteMusic(RemoteMusicInfo music) {
		musicApi.addFavorList(music);
	}


	/**
	 * Sends the same favourite update as onRemoteMusic.
	 */
	@Override
	public void onRemoteMusicChanged(RemoteMusicInfo music) {
		musicApi.addFavorList(music);
	}

	/**
	 * The raw list is passed on as RemoteMusicInfo items; a null or empty list sends nothing.
	 */
	@Override
	public void onList(List list) {
		musicApi.addHistoryList(list);		
	}
	
}
