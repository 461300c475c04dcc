// Stand-in for the AMap map SDK class of this name, written from this project's callers.
package com.amap.api.maps.offlinemap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.maps.AMapException;
import com.amap.standin.StandInData;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Offline map packages of the provinces and cities in amap/cities.tsv. There is no map server:
 * a download takes its time (2 MB every half second) and reports progress, unzipping and success
 * through the listener on the main looper, one city at a time, the others waiting. The states
 * live for the whole process, like the SDK's own records, and are shared by all managers.
 */
public class OfflineMapManager {
	static final int STATE_LOADING = 0, STATE_UNZIP = 1, STATE_WAITING = 2, STATE_PAUSE = 3,
			STATE_SUCCESS = 4, STATE_STOP = 5, STATE_NONE = 6;

	private static final long BYTES_PER_TICK = 2L * 1024 * 1024;
	private static final long TICK_MS = 500;

	private static ArrayList<OfflineMapProvince> provinces;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private volatile OfflineMapDownloadListener listener;
	private final List<OfflineMapCity> queue = new ArrayList<OfflineMapCity>();
	private OfflineMapCity current;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			OfflineMapCity city = current;
			if (city == null) return;
			if (city.getState() == STATE_UNZIP) {
				city.set(STATE_SUCCESS, 100);
				current = null;
				notifyDownload(STATE_SUCCESS, 100, city.getCity());
				startNext();
				return;
			}
			int step = (int) Math.max(1, BYTES_PER_TICK * 100 / Math.max(1, city.getSize()));
			int complete = Math.min(100, city.getcompleteCode() + step);
			if (complete < 100) {
				city.set(STATE_LOADING, complete);
				notifyDownload(STATE_LOADING, complete, city.getCity());
			} else {
				city.set(STATE_UNZIP, 100);
				notifyDownload(STATE_UNZIP, 100, city.getCity());
			}
			handler.postDelayed(this, TICK_MS);
		}
	};

	public OfflineMapManager(Context context, OfflineMapDownloadListener listener) {
		this.listener = listener;
		load();
	}

	private static synchronized void load() {
		if (provinces != null) return;
		Map<String, OfflineMapProvince> byName = new LinkedHashMap<String, OfflineMapProvince>();
		for (String[] row : StandInData.cities()) {
			OfflineMapProvince p = byName.get(row[0]);
			if (p == null) {
				p = new OfflineMapProvince();
				p.setProvinceName(row[0]);
				byName.put(row[0], p);
			}
			long size = Long.parseLong(row[2].trim());
			p.getCityList().add(new OfflineMapCity(row[1], size));
			p.setSize(p.getSize() + size);
		}
		provinces = new ArrayList<OfflineMapProvince>(byName.values());
	}

	/** The records are checked at once: onVerifyComplete follows on the main looper. */
	public void setOnOfflineLoadedListener(final OfflineLoadedListener loadedListener) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (loadedListener != null) loadedListener.onVerifyComplete();
			}
		});
	}

	/** The live list: its provinces and cities show the current states. */
	public ArrayList<OfflineMapProvince> getOfflineMapProvinceList() {
		return provinces;
	}

	/** Cities whose package is complete. */
	public ArrayList<OfflineMapCity> getDownloadOfflineMapCityList() {
		ArrayList<OfflineMapCity> done = new ArrayList<OfflineMapCity>();
		for (OfflineMapProvince p : provinces) {
			for (OfflineMapCity c : p.getCityList()) {
				if (c.getState() == STATE_SUCCESS) done.add(c);
			}
		}
		return done;
	}

	public OfflineMapProvince getItemByProvinceName(String name) {
		for (OfflineMapProvince p : provinces) {
			if (p.getProvinceName().equals(name)) return p;
		}
		return null;
	}

	private OfflineMapCity city(String name) {
		for (OfflineMapProvince p : provinces) {
			for (OfflineMapCity c : p.getCityList()) {
				if (c.getCity().equals(name)) return c;
			}
		}
		return null;
	}

	/** Starts (or resumes) the city's download, or queues it behind the running one. */
	public void downloadByCityName(final String name) throws AMapException {
		final OfflineMapCity city = city(name);
		if (city == null) throw new AMapException("无效的参数 - 没有名为" + name + "的城市");
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (city.getState() == STATE_SUCCESS) {
					notifyDownload(STATE_SUCCESS, 100, name);
				} else if (city != current && !queue.contains(city)) {
					if (current == null) {
						start(city);
					} else {
						city.set(STATE_WAITING, city.getcompleteCode());
						queue.add(city);
						notifyDownload(STATE_WAITING, city.getcompleteCode(), name);
					}
				}
			}
		});
	}

	private void start(OfflineMapCity city) {
		current = city;
		city.set(STATE_LOADING, city.getcompleteCode());
		notifyDownload(STATE_LOADING, city.getcompleteCode(), city.getCity());
		handler.postDelayed(tick, TICK_MS);
	}

	private void startNext() {
		if (current == null && !queue.isEmpty()) start(queue.remove(0));
	}

	/** Pauses the running download; the waiting ones keep waiting. */
	public void pause() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (current != null) {
					handler.removeCallbacks(tick);
					OfflineMapCity city = current;
					current = null;
					city.set(STATE_PAUSE, city.getcompleteCode());
					notifyDownload(STATE_PAUSE, city.getcompleteCode(), city.getCity());
				}
			}
		});
	}

	/** Stops the running and the waiting downloads; each keeps what it has and is paused (resumed by a download). */
	public void stop() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				handler.removeCallbacks(tick);
				List<OfflineMapCity> stopped = new ArrayList<OfflineMapCity>(queue);
				if (current != null) stopped.add(0, current);
				current = null;
				queue.clear();
				for (OfflineMapCity c : stopped) {
					c.set(STATE_PAUSE, c.getcompleteCode());
					notifyDownload(STATE_PAUSE, c.getcompleteCode(), c.getCity());
				}
			}
		});
	}

	/** Deletes the package of a city, or of every city of a province; onRemove reports each. */
	public void remove(final String name) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				List<OfflineMapCity> cities = new ArrayList<OfflineMapCity>();
				OfflineMapProvince p = getItemByProvinceName(name);
				OfflineMapCity c = city(name);
				if (c != null) cities.add(c);
				else if (p != null) cities.addAll(p.getCityList());
				if (cities.isEmpty()) {
					notifyRemove(false, name, "没有名为" + name + "的城市");
					return;
				}
				for (OfflineMapCity city : cities) {
					if (city == current) {
						handler.removeCallbacks(tick);
						current = null;
					}
					queue.remove(city);
					city.set(STATE_NONE, 0);
					notifyRemove(true, city.getCity(), "删除成功");
				}
				startNext();
			}
		});
	}

	/** Ends this manager: downloads in progress stop and no more callbacks come. */
	public void destroy() {
		listener = null;
		handler.post(new Runnable() {
			@Override
			public void run() {
				handler.removeCallbacks(tick);
				if (current != null) current.set(STATE_STOP, current.getcompleteCode());
				for (OfflineMapCity c : queue) c.set(STATE_STOP, c.getcompleteCode());
				current = null;
				queue.clear();
			}
		});
	}

	private void notifyDownload(int status, int complete, String name) {
		OfflineMapDownloadListener l = listener;
		if (l != null) l.onDownload(status, complete, name);
	}

	private void notifyRemove(boolean success, String name, String describe) {
		OfflineMapDownloadListener l = listener;
		if (l != null) l.onRemove(success, name, describe);
	}

	public interface OfflineMapDownloadListener {
		void onDownload(int status, int completeCode, String name);

		void onCheckUpdate(boolean hasNew, String name);

		void onRemove(boolean success, String name, String describe);
	}

	public interface OfflineLoadedListener {
		void onVerifyComplete();
	}
}
