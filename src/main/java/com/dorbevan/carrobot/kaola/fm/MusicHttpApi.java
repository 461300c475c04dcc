/*
 * Sends FM requests through HttpTrigger and hands results back through FmCallback.ListCallback.
 * getPlaylist turns a channel label into playlist parameters and passes the request to
 * requestPlaylist. Its handler reports the list, type and message, or a null list with "-1" on
 * failure. searchMusic reports the same way without the type. The history, favourite and
 * cached-list calls only log the outcome, except that a successful cached-list reply empties
 * MusicFileFactory.cacheSet. Every response handler casts the reply object to the response class
 * of its own request.
 */
package com.dorbevan.carrobot.kaola.fm;

import android.content.Context;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.aibase.common.logger.LogLevel;
import com.dorbevan.aibase.http.http.HttpTrigger;
import com.dorbevan.aibase.http.http.ResponseHandler;
import com.dorbevan.carrobot.fm.bean.BaseMusicInfo;
import com.dorbevan.carrobot.fm.bean.RemoteMusicInfo;
import com.dorbevan.carrobot.kaola.fm.server.AddFavorlistResponse;
import com.dorbevan.carrobot.kaola.fm.server.AddHistorylistResponse;
import com.dorbevan.carrobot.kaola.fm.server.CachedlistResponse;
import com.dorbevan.carrobot.kaola.fm.server.MusicAddFavorlistRequest;
import com.dorbevan.carrobot.kaola.fm.server.MusicAddHistorylistRequest;
import com.dorbevan.carrobot.kaola.fm.server.MusicCachedlistRequest;
import com.dorbevan.carrobot.kaola.fm.server.MusicPlaylistRequest;
import com.dorbevan.carrobot.kaola.fm.server.MusicSearchRequest;
import com.dorbevan.carrobot.kaola.fm.server.PlaylistResponse;
import com.dorbevan.carrobot.kaola.fm.server.SearchResponse;

import java.util.List;
import java.util.TimerTask;

public class MusicHttpApi {

	/**
	 * The context argument is not kept, and nothing in this class reads it.
	 */
	public MusicHttpApi(Context context) {
		
	}
	
	/**
	 * Picks the first two playlist parameters from the label: fm_news gives (2, 1) and fm_talkshow
	 * gives (7, 10). Any label not matched, including fm_local or null, falls to (6, 10).
	 * requestId is passed on unchanged.
	 */
	public void getPlaylist(String type, FmCallback.ListCallback callback, String requestId)
	{
		AILog.i("MusicHttpAPI","getPlaylist",LogLevel.RELEASE);
		MusicPlaylistRequest request = new MusicPlaylistRequest();
		if ("fm_music".equals(type)) {
			request.setPlaylistParams(1, 10, requestId);
		}else if ("fm_news".equals(type)) {
			request.setPlaylistParams(2, 1, requestId);
		}else if ("fm_funny".equals(type)) {
			request.setPlaylistParams(3, 10, requestId);
		}else if ("fm_talkshow".equals(type)) {
			request.setPlaylistParams(7, 10, requestId);
		}else{
			request.setPlaylistParams(6, 10, requestId);
		}
		requestPlaylist(type, callback, request);
	}
	
	/**
	 * Sends off the UI thread. Success reports response.musicList with its message, and failure
	 * reports a null list with message "-1". The type is echoed back in both cases so the caller
	 * can tell which channel answered.
	 */
	private void requestPlaylist(final String type,final FmCallback.ListCallback callback, MusicPlaylistRequest request)
	{
		HttpTrigger.sendInNoneUIThread(request, new ResponseHandler(){

			@Override
			public void onSuccess(Object o, boolean flag) {
				onResponse((PlaylistResponse) o, flag);
			}

			// Not an override; it is a helper that receives the already cast response.
			public void onResponse(PlaylistResponse response, boolean flag) {
				AILog.d("ResponseHandler", "on success = "+response, LogLevel.RELEASE);
				callback.onResultWithExtra(response.musicList, type, response.message);
			}

			@Override
			public void onFailure(int error) {
				AILog.d("ResponseHandler", "on failed = "+error, LogLevel.RELEASE);
				callback.onResultWithExtra(null, type, "-1");
			}

		});
		}

	/**
	 * Timer task that sends a prepared playlist request.
	 */
	private class PlaylistRequestTask extends TimerTask {
		final String type;
		final FmCallback.ListCallback callback;
		final MusicPlaylistRequest request;

		PlaylistRequestTask(String type, FmCallback.ListCallback callback, MusicPlaylistRequest request) {
			this.type = type;
			this.callback = callback;
			this.request = request;
		}

		@Override
		public void run() {
			// Runs the same path as getPlaylist after parameters are set, so the request must be
			// fully prepared before the task is scheduled.
			requestPlaylist(type, callback, request);
		}
	}


	/**
	 * Returns without a request when the list is null or empty. The reply is only logged, so the
	 * caller gets no signal of success.
	 */
	public void addHistoryList(List<RemoteMusicInfo> list) {
		if (list==null || list.size()==0) {
			AILog.d("MusicHttpAPI", "no history list");
			return;
		}
		AILog.d("MusicHttpAPI", "add history list");
		HttpTrigger.sendInNoneUIThread(new MusicAddHistorylistRequest(list), new ResponseHandler(){

			@Override
			public void onSuccess(Object o, boolean flag) {
				onResponse((AddHistorylistResponse) o, flag);
			}

			public void onResponse(AddHistorylistResponse response, boolean flag) {
				AILog.d("ResponseHandler", "on success = "+response, LogLevel.RELEASE);
			}

			@Override
			public void onFailure(int error) {
				AILog.d("ResponseHandler", "on failed = "+error, LogLevel.RELEASE);
			}

		});
	}


	/**
	 * There is no empty check, so a call with no arguments still builds and sends a request.
	 */
	public void addFavorList(RemoteMusicInfo... infos) {
		AILog.d("MusicHttpAPI", "add favor list");
		HttpTrigger.sendInNoneUIThread(new MusicAddFavorlistRequest(infos), new ResponseHandler(){

			@Override
			public void onSuccess(Object o, boolean flag) {
				onResponse((AddFavorlistResponse) o, flag);
			}

			public void onResponse(AddFavorlistResponse response, boolean flag) {
				AILog.d("ResponseHandler", "on success = "+response, LogLevel.RELEASE);
			}

			@Override
			public void onFailure(int error) {
				AILog.d("ResponseHandler", "on failed = "+error, LogLevel.RELEASE);
			}

		});
	}


	/**
	 * Any successful reply clears MusicFileFactory.cacheSet, whatever its content. On failure the
	 * set is left as it was.
	 */
	public void getBlackList() {
		AILog.d("MusicHttpAPI", "get black list");
		HttpTrigger.sendInNoneUIThread(new MusicCachedlistRequest(), new ResponseHandler(){

			@Override
			public void onSuccess(Object o, boolean flag) {
				onResponse((CachedlistResponse) o, flag);
			}

			public void onResponse(CachedlistResponse response, boolean flag) {
				AILog.d("ResponseHandler", "on success = "+response, LogLevel.RELEASE);
				MusicFileFactory.cacheSet.clear();
			}

			@Override
			public void onFailure(int error) {
				AILog.d("ResponseHandler", "on failed = "+error, LogLevel.RELEASE);
			}

		});
	}


	/**
	 * Unlike the other calls, this uses HttpTrigger.send rather than sendInNoneUIThread, and it
	 * reports through onResult without a type. music must not be null, because its toString runs
	 * before the request is built.
	 */
	public void searchMusic(BaseMusicInfo music, final FmCallback.ListCallback callback, String requestId) {
		AILog.d("MusicHttpAPI", "search music ="+music.toString());
		HttpTrigger.send(new MusicSearchRequest(music, requestId), new ResponseHandler(){

			@Override
			public void onSuccess(Object o, boolean flag) {
				onResponse((SearchResponse) o, flag);
			}

			public void onResponse(SearchResponse response, boolean flag) {
				AILog.d("ResponseHandler", "on success = "+response, LogLevel.RELEASE);
				callback.onResult(response.musicList, response.message);
			}

			@Override
			public void onFailure(int error) {
				AILog.d("ResponseHandler", "on failed = "+error, LogLevel.RELEASE);
				callback.onResult(null, "-1");
			}

		});
	}


	

}
