/*
 * Callback contract for an FM source. Category and music requests each pass a ListCallback, which
 * receives a list of results tagged with a type string, optionally with an extra string. The other
 * methods report the current remote track, a change of track, and a plain list.
 */
package com.dorbevan.carrobot.kaola.fm;

import com.dorbevan.carrobot.fm.bean.BaseMusicInfo;
import com.dorbevan.carrobot.fm.bean.RemoteMusicInfo;

import java.util.List;

public interface FmCallback
{
	public static interface ListCallback<T>
	{
		public void onResult(List<T> list, String type);

		public void onResultWithExtra(List<T> list, String type, String extra);
	}

	public void onCategory(String category, ListCallback<RemoteMusicInfo> listCallback, String url);

	public void onMusicRequest(String url, BaseMusicInfo baseMusicInfo, ListCallback<RemoteMusicInfo> listCallback, String referrer);

	public void onRemoteMusic(RemoteMusicInfo musicInfo);

	public void onRemoteMusicChanged(RemoteMusicInfo musicInfo);

	public void onList(List list);
}
