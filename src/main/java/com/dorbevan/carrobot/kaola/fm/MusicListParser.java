/*
 * Converts between the server's JSON and RemoteMusicInfo objects. parseMusicList reads a playlist
 * reply into a caller-supplied list. The build methods turn listen history, favourite flags,
 * cached or uncached ids and search fields into JSON request bodies. Each array builder returns
 * null instead of an empty array when no entry qualifies, so callers must handle a null body.
 */
package com.dorbevan.carrobot.kaola.fm;

import android.util.Log;

import com.dorbevan.carrobot.fm.bean.BaseMusicInfo;
import com.dorbevan.carrobot.fm.bean.RemoteMusicInfo;

import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MusicListParser {
	private static MusicListParser instance = new MusicListParser();
	public static MusicListParser getInstance(){
		return instance;
	}
	/**
	 * Appends to list rather than replacing it, and returns the reply's requestId. For
	 * {"status":2000,"requestId":"r1","data":[{"id":5,"collection":1}]} it adds one entry with id
	 * "5" marked favourite and returns "r1". Any other status leaves list untouched but still
	 * returns the requestId. Missing fields become 0 or empty strings. Any exception, including a
	 * null json, returns "-1" while keeping entries already added.
	 */
	public String parseMusicList(String json, List<RemoteMusicInfo> list) {
		JSONArray jsonArray;
		String requestId = "-1";
		try {
			JSONObject jsonObj = new JSONObject(json);
			int code = jsonObj.optInt("status");
			requestId = jsonObj.optString("requestId");
			if (code != 2000) {
				Log.e("MusicListParse", "error of json status");
			}else{
				Log.e("MusicListParse", "requestId is"+requestId);
				jsonArray = jsonObj.optJSONArray("data");
				if (jsonArray != null && jsonArray.length() >0) {
					for (int i = 0; i < jsonArray.length(); i++) {
						RemoteMusicInfo music = new RemoteMusicInfo();
						JSONObject obj = jsonArray.getJSONObject(i);
						music.setId(String.valueOf(obj.optLong("id")));
						Log.d("MusicListParse", "musicInfo id = "+music.getId());
						music.setmArtist(obj.optString("hostNameList"));
						music.setmSongName(obj.optString("audioName"));
						music.setmImageUrl(obj.optString("cover"));
						music.setmAudioUrl(obj.optString("playurl"));
						music.setmDuration(obj.optInt("duration"));
						music.setmIsFav(obj.optInt("collection")==1);
						list.add(music);
					}
					Log.d("MusicListParse", "json lenth "+list.size());	
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			return "-1";
		}
		return requestId;
	}


	/**
	 * Skips entries with id "-1" and entries never played, so three entries where one has play
	 * time 0 give an array of two objects. black is written only for hated entries, and the method
	 * returns null when nothing remains.
	 */
	public String buildListenReport(List<RemoteMusicInfo> history) {
		JSONArray jsonArray = new JSONArray();
		for (RemoteMusicInfo music : history) {
			Log.d("MusicListParse", music.toString());
			if ("-1".equals(music.getId())) {
				continue;
			}
			try {
				if (music.getmPlayTime()==0) {
					continue;
				}
				JSONObject musicJson = new JSONObject();
				musicJson.put("audioId", music.getId());
				if (music.ismIsHate()) {
					musicJson.put("black", 1);	
				}
				musicJson.put("listenTimes", music.getmPlayTime());
				musicJson.put("totalListenTime", music.getmTotalTime());
				Log.d("MusicListParse", musicJson.toString());
				jsonArray.put(musicJson);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		String str = null;
		if (jsonArray.length() != 0) {
			str = jsonArray.toString();
			Log.d("MusicListParse",str);
		}else{
			Log.d("MusicListParse", "get no send String");
		}
		return str;
	}


	/**
	 * Sends an entry only when at least one of the favourite, cached or hated flags is set, and
	 * writes only the flags that are set. Entries with id "-1" are skipped.
	 */
	public String buildFavorJson(RemoteMusicInfo... musicInfos) {
		JSONArray jsonArray = new JSONArray();
		for (RemoteMusicInfo music : musicInfos) {
			if ("-1".equals(music.getId())) {
				continue;
			}
			try {
				Log.d("MusicListParse", "isCollection:"+music.ismIsFav()+"nameSong:"+music.getmSongName());
				JSONObject musicJson = new JSONObject();
				musicJson.put("audioId", music.getId());
				if (music.ismIsHate()) {
					musicJson.put("black", 1);
				}
				if (music.ismIsFav()) {
					musicJson.put("collection", 1);
				}
				if (music.isCache()) {
					musicJson.put("cached", 1);
				}
				if(music.ismIsFav() || music.isCache() || music.ismIsHate()){
					jsonArray.put(musicJson);
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		String str = null;
		if (jsonArray.length() != 0) {
			str = jsonArray.toString();
			Log.d("MusicListParse",str);
		}else{
			Log.d("MusicListParse", "get no send String");
		}
		return str;
	}


	/**
	 * Marks every id as cached with cached 1; an empty set gives null.
	 */
	public String buildCachedJson(Set<String> audioIds) {
		JSONArray jsonArray = new JSONArray();
		for (String id : audioIds) {
			try {
				JSONObject musicJson = new JSONObject();
				musicJson.put("audioId", id);
				musicJson.put("cached", 1);
				jsonArray.put(musicJson);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		String str = null;
		if (jsonArray.length() != 0) {
			str = jsonArray.toString();
			Log.d("MusicListParse",str);
		}else{
			Log.d("MusicListParse", "get no send String");
		}
		return str;
	}

	/**
	 * Counterpart of buildCachedJson that writes cached 0 for each id; an empty list gives null.
	 */
	public String buildUncachedJson(List<String> list) {
		JSONArray jsonArray = new JSONArray();
		for (String str : list) {
			try {
				JSONObject musicJson = new JSONObject();
				musicJson.put("audioId", str);
				musicJson.put("cached", 0);
				jsonArray.put(musicJson);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		String str = null;
		if (jsonArray.length() != 0) {
			str = jsonArray.toString();
			Log.d("MusicListParse",str);
		}else{
			Log.d("MusicListParse", "get no send String");
		}
		return str;
	}
	
	/**
	 * Always returns an object string, never null. org.json's put drops a key whose value is null,
	 * so unset fields are simply absent.
	 */
	public String buildSearchJson(BaseMusicInfo music) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("albumName",music.getmAlbum());
			jsonObject.put("audioName",music.getmSongName());
			jsonObject.put("hostName",music.getmArtist());
			jsonObject.put("style",music.getmSytle());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject.toString();

	}
	

	
}
