/*
 * Lazily created singleton that receives fixes from the "mix" location service and keeps the
 * latest one for speed, bearing and current-position queries. GPS fixes are accepted only while at
 * least three satellites are reported. Accepted GPS fixes feed a short history used to confirm
 * movement, a throttled drive log and the status model. The first fix, and later any fix more than
 * 2 km from the last saved one, is persisted through PrefHelper. start() subscribes to the
 * service, and stop() saves the position and releases it.
 */
package com.dorbevan.carrobot.amap;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;
import android.preference.PreferenceManager;

import com.dorbevan.aibase.AiBase;
import com.dorbevan.aibase.common.AILog;
import com.dorbevan.aicar.obd.data.AIObdDrivingStatisticsData;
import com.dorbevan.aicar.obd.data.AIObdHistoryData;
import com.dorbevan.ailbs.bean.GeoPoint;
import com.dorbevan.ailbs.bean.PoiInfo;
import com.dorbevan.ailbs.city.AreaCodeManager;
import com.dorbevan.ailbs.location.AILocationManager;
import com.dorbevan.ailbs.location.data.AILocation;
import com.dorbevan.ailbs.location.listener.AILocationCallback;
import com.dorbevan.carrobot.LauncherApplication;
import com.dorbevan.carrobot.log.LogManager;
import com.dorbevan.carrobot.log.dpl.DplLogBody;
import com.dorbevan.carrobot.model.StatusModel;
import com.dorbevan.carrobot.sds.SdsBrain;
import com.dorbevan.util.ExtraLocationTracker;
import com.dorbevan.util.PrefHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationManager2 implements AILocationCallback {

	private volatile static LocationManager2 instance = null;

	private AILocation lastLocation = null;
	private AILocation lastSavedLocation = null;

	private int logCountdown = 5;
	/**
	 * Last satellite count from onSatelliteChanged; below 3, GPS fixes are dropped and getSpeed
	 * returns 0.
	 */
	private int satelliteCount = 0;

	/**
	 * Holds up to three GPS fixes spaced more than 10 s apart, newest last; it is cleared by any
	 * non-GPS fix and by stop().
	 */
	private List<AILocation> recentLocations;

	/**
	 * Static latch: once isMovingConfirmed sets it, it stays true until stop() clears it.
	 */
	private static boolean movingConfirmed = false;

	private LocationManager2() {
		recentLocations = new ArrayList<AILocation>();
		LogManager.getInstance().init(LauncherApplication.getContext(), Build.SERIAL, System.currentTimeMillis());
	}

	public static LocationManager2 getInstance() {
		if (instance == null) {
			synchronized (LocationManager2.class) {
				if (instance == null) {
					instance = new LocationManager2();
				}
			}
		}
		return instance;
	}

	public void start(Context context) {
		AILocationManager.getInstance(context).requestLocation("mix", this); // 初始化混合定位
		PoiInfo lastSavedPoi = PrefHelper
				.getLatestLocation(LauncherApplication.getContext());
		// A saved position with a longitude of 10 or less counts as no position, so navigation is
		// announced only for a usable saved fix.
		if (lastSavedPoi != null && lastSavedPoi.getLongitude() > 10) {
			SdsBrain.getInstance().sendNaviAvailable(true);
		}

	}
	
	public void stop(Context context) {
		satelliteCount = 0;
		movingConfirmed = false;
		recentLocations.clear();
		saveLastPoi();
		AILocationManager.getInstance(context).release();
		AILog.v("LocationManager", "destroy");
	}

	public PoiInfo getCurrentPoi() {
		PoiInfo result = null;
		// With no live fix, or one whose longitude is 10 or less, this falls back to the saved
		// position and returns null when that is also unusable.
		if (lastLocation == null || lastLocation.getLongitude() <= 10) {
			result = PrefHelper.getLatestLocation(LauncherApplication.getContext());
			if (result == null || result.getLongitude() <= 10) {
				result = null;
			}
		} else {
			result = new PoiInfo();
			if ("gps".equals(lastLocation
					.getProvider())) {// GPS位置返回GCJ02坐标系
				GeoPoint wgs = new GeoPoint(lastLocation.getLongitude(),
						lastLocation.getLatitude());
				// AreaCodeManager converts the raw GPS coordinates and also supplies the city
				// name.
				GeoPoint gcj = AreaCodeManager.get().toLocalPoint(wgs);
				result.setLongitude(gcj.getLongitude());
				result.setLatitude(gcj.getLatitude());
				result.setCityName(gcj.getCityName());
			} else {// 其他位置，按照GCJ02坐标系
				GeoPoint gcj = new GeoPoint(lastLocation.getLongitude(),
						lastLocation.getLatitude());
				result.setLongitude(gcj.getLongitude());
				result.setLatitude(gcj.getLatitude());
				result.setCityName(gcj.getCityName());
			}
		}
		return result;
	}

	public void saveLastPoi() {
		PoiInfo currentPoi = getCurrentPoi();
		if (currentPoi != null) {
			PrefHelper.setLatestLocation(LauncherApplication.getContext(), currentPoi);
		}
	}

	/**
	 * Scales the fix speed by 3.6 (a raw 10 becomes 36) and then calibrates it; returns 0 when
	 * fewer than three satellites are reported or the last fix is not from GPS.
	 */
	public float getSpeed() {
		if (satelliteCount >= 3
				&& null != lastLocation
				&& "gps"
						.equals(lastLocation.getProvider())) {
			return calibrateSpeed(lastLocation.getSpeed() * 3.6);
		}

		return 0;
	}

	public float getBearing() {

		if (lastLocation != null
				&& "gps"
						.equals(lastLocation.getProvider())) {
			return (int) lastLocation.getBearing();
		}
		return 0;
	}

	private AIObdHistoryData obdHistory;
	
	private AIObdDrivingStatisticsData obdStatistics;
	
	@Override
	public void onLocationChanged(AILocation location) {
		// Fixes that are null or have a longitude of 10 or less are ignored entirely.
		if (location != null && location.getLongitude() > 10) {
			SharedPreferences pref = PreferenceManager
					.getDefaultSharedPreferences(LauncherApplication.getContext());
			boolean saveLog = pref.getBoolean("save_gps_log",
					false);
			if (saveLog) {
				ExtraLocationTracker.getInstance().writeTrackLog(location);
			}

			if (AILocation.debugEnabled) {
				AILog.d("AILocation", "get location="+location.toString());
			}
			
			if ("gps".equals(location.getProvider())) {				
				if (satelliteCount >= 3) {
					onGpsLocation(location);
				} else {
					// Returning here also skips updating lastLocation and the shared
					// latitude/longitude, so weak GPS fixes leave the previous position in place.
					return;
				}
			} else {
				// A non-GPS fix breaks the GPS history, so movement must be confirmed again from
				// three fresh GPS samples.
				clearRecentLocations(location);
			}
			
			AiBase.getInst().setLatLon(location.getLatitude(), location.getLongitude());

			if (lastLocation == null) {
				lastLocation = location;
				SdsBrain.getInstance().sendNaviAvailable(true);
				saveLastPoi();
				lastSavedLocation = location;
			} else {
				lastLocation = location;
				if (lastSavedLocation != null) {
					float[] results = new float[2];
					Location.distanceBetween(location.getLatitude(),
							location.getLongitude(),
							lastSavedLocation.getLatitude(),
							lastSavedLocation.getLongitude(), results);
					// distanceBetween puts metres in results[0]; the saved position is refreshed
					// only after moving more than 2000 m from the last save, so writes happen at
					// most once per 2 km.
					if (results[0] > 2000) {
						lastSavedLocation = location;
						saveLastPoi();
					}
				}
			}
		}
	}

	/**
	 * A new fix is appended when the list is empty, or when its time differs from the newest entry
	 * by more than 10000 ms; the oldest entry is then dropped once there are more than three. For
	 * example, times 0, 5000 and 12000 keep only 0 and 12000.
	 */
	private void addRecentLocation(AILocation location) {
		synchronized (recentLocations) {
			if (recentLocations.size() <= 0) {
				recentLocations.add(location);
			} else {
				AILocation lastRecent = recentLocations.get(recentLocations
						.size() - 1);
				if (lastRecent != null) {
					if(Math.abs(location.getTime()-Math.abs(lastRecent.getTime()))>10000){
						recentLocations.add(location);
					}
				}
				if (recentLocations.size() > 3) {
					recentLocations.remove(0);
				}
			}
		}
	}

	/**
	 * Movement is confirmed only when the history holds exactly three samples and all three report
	 * a speed above 1; fewer samples, or one slower sample, leave it false.
	 */
	public boolean isMovingConfirmed() {
		if (movingConfirmed) {
			return movingConfirmed;
		} else if (recentLocations.size() == 3) {
			int fastCount = 0;
			for (AILocation loc : recentLocations) {
				if (loc != null && loc.getSpeed() > 1)
					++fastCount;
			}

			if (fastCount == 3) {
				movingConfirmed = true;
			}
		}

		return movingConfirmed;
	}

	/**
	 * Returns the live list rather than a copy, so callers see later additions and clears.
	 */
	public List<AILocation> getRecentLocations() {
		return recentLocations;
	}

	@Override
	public void onStatusChanged(int status) {
		if (AILocation.debugEnabled) {
			AILog.d("AILocation", "get status="+status);
		}
	}

	@Override
	public void onSatelliteChanged(int satellite) {
		if (AILocation.debugEnabled) {
			AILog.d("AILocation", "get satellite="+satellite);
		}
		satelliteCount = satellite;
		StatusModel.getInstance().setGpsSatellites(satelliteCount);
		// Below three satellites the displayed speed is reset to 0, matching the GPS-fix cutoff in
		// onLocationChanged.
		if (satelliteCount < 3) {
			StatusModel.getInstance().setCurrentSpeed(0);
		}
	}
	

	/**
	 * Submits a drive log on every fifth GPS fix. Coordinates are scaled to integer millionths of
	 * a degree (116.397 becomes 116397000), speed is scaled by 3.6, and each value is truncated by
	 * its cast.
	 */
	private void recordLog(AILocation location) {
			logCountdown--;
			if (logCountdown <= 0) {
				logCountdown = 5;
				
				DplLogBody log = new DplLogBody(LauncherApplication.getContext());
			    log.longitudeE6 = (int) (location.getLongitude() * 1E6);
				log.latitudeE6 = (int) (location.getLatitude() * 1E6);
				log.speed = (short) (location.getSpeed() * 3.6);
				log.altitude = (short) location.getAltitude();
				log.accuracy = (short) location.getAccuracy();
				log.bearing = (short) location.getBearing();
				log.time = location.getTime();
				if (obdHistory != null) {
					JSONObject jsonObject= new JSONObject();
					try {
						jsonObject.put("ObdHistory", obdHistory.message);
						obdHistory = null;
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				if (obdStatistics != null) {
					JSONObject jsonObject= new JSONObject();
					try {
						jsonObject.put("ObdStatistics", obdStatistics.message);
						obdStatistics = null;
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				LogManager.getInstance().submitLog(log);
			}
	}

	/**
	 * Called only for GPS fixes with at least three satellites; it feeds the movement history, the
	 * drive log and the status model with calibrated speed and position.
	 */
	private void onGpsLocation(AILocation location) {
		addRecentLocation(location);
		recordLog(location);

		StatusModel.getInstance().setCurrentSpeed(calibrateSpeed(location.getSpeed() * 3.6));
		StatusModel.getInstance().setLocation(location.getLatitude(),
				location.getLongitude(), location.getBearing());
		
	}
	
	private void clearRecentLocations(AILocation location) {
		synchronized (recentLocations) {
			recentLocations.clear();
		}
	}
	/**
	 * A raw speed of 20 or less is only truncated; above 20 the stored pair is applied as ratio
	 * and offset, so ratios 1.05 and 2 turn a raw 60 into 65. The stored ratios must have at least
	 * two entries.
	 */
	public int calibrateSpeed(double speedRaw) {
		float[] ratios = PrefHelper.getVehicleRatios(LauncherApplication.getContext());
		int speedCalibrated = (int) speedRaw;
		// 为保证中高速下测速的准确性，进行校准。
		// 中高速时, calibratedSpeed = speedRaw * ratio + K;
		// 低速时仍使用原来的值。
		if (speedRaw > 20) {
			speedCalibrated = (int) (speedRaw * ratios[0] + ratios[1]);
		}

		return speedCalibrated;
	}
}
