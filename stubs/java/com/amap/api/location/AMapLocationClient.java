// Stand-in for the AMap location SDK class of this name, written from this project's callers.
package com.amap.api.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.amap.standin.Position;
import com.amap.standin.StandInData;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Reports the stand-in device position (Position: the amap.location system property or
 * amap/standin.properties) on the main looper, first at once and then every option interval (at least a second),
 * between startLocation and stopLocation. The city is the one whose centre in amap/cities.tsv
 * is nearest.
 */
public class AMapLocationClient {
	private static final float ACCURACY_METRES = 30;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<AMapLocationListener> listeners = new CopyOnWriteArrayList<AMapLocationListener>();
	private AMapLocationClientOption option = new AMapLocationClientOption();
	private volatile boolean started;

	private final Runnable report = new Runnable() {
		@Override
		public void run() {
			if (!started) return;
			double[] p = Position.current();
			AMapLocation location = new AMapLocation("lbs", option.isNeedAddress() ? StandInData.nearestCity(p[0], p[1]) : null);
			location.setLatitude(p[0]);
			location.setLongitude(p[1]);
			location.setAccuracy(ACCURACY_METRES);
			location.setTime(System.currentTimeMillis());
			location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
			for (AMapLocationListener l : listeners) l.onLocationChanged(location);
			handler.postDelayed(this, Math.max(1000, option.getInterval()));
		}
	};

	public AMapLocationClient(Context context) {
	}

	public void setLocationOption(AMapLocationClientOption option) {
		this.option = option;
	}

	public void setLocationListener(AMapLocationListener listener) {
		if (listener != null && !listeners.contains(listener)) listeners.add(listener);
	}

	public void unRegisterLocationListener(AMapLocationListener listener) {
		listeners.remove(listener);
	}

	public void startLocation() {
		if (started) return;
		started = true;
		handler.post(report);
	}

	public void stopLocation() {
		started = false;
		handler.removeCallbacks(report);
	}

	public void onDestroy() {
		stopLocation();
		listeners.clear();
	}
}
