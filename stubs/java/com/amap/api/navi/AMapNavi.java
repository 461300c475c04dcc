// Stand-in for the AMap navigation SDK class of this name, written from this project's callers.
package com.amap.api.navi;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.amap.api.navi.model.AMapLaneInfo;
import com.amap.api.navi.model.AMapNaviCross;
import com.amap.api.navi.model.AMapNaviLocation;
import com.amap.api.navi.model.AMapNaviPath;
import com.amap.api.navi.model.AMapNaviStaticInfo;
import com.amap.api.navi.model.AMapNaviTrafficFacilityInfo;
import com.amap.api.navi.model.AMapTrafficStatus;
import com.amap.api.navi.model.NaviInfo;
import com.amap.api.navi.model.NaviLatLng;
import com.amap.standin.Facility;
import com.amap.standin.Geo;
import com.amap.standin.Junction;
import com.amap.standin.Position;
import com.amap.standin.Route;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The navigation engine, one per process. Routes come from the stand-in Route (see there);
 * callbacks run on the main looper, one tick a second while navigating or in aimless mode. In
 * GPS mode the car position is the last setExtraGPSData fix when extra GPS data is in use, else
 * the stand-in device position (Position); in emulator mode the car drives the path at the
 * emulator speed.
 */
public class AMapNavi {
	public static final int GPSNaviMode = 1;
	public static final int EmulatorNaviMode = 2;

	/** onCalculateRouteFailure codes of this stand-in. */
	static final int ERROR_INVALID_POINTS = 2;
	static final int ERROR_TOO_CLOSE = 3;

	private static final long TICK_MS = 1000;
	private static final double YAW_DISTANCE = 50;
	private static final double ARRIVE_DISTANCE = 30;
	private static final double CAMERA_RANGE = 500;
	private static final double CAMERA_ON_ROUTE = 100;
	private static final double OVERSPEED_RANGE = 200;
	private static final double LANE_RANGE = 300;
	private static final int TRAFFIC_NOTICE_TICKS = 300;

	private static AMapNavi instance;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<AMapNaviListener> listeners = new CopyOnWriteArrayList<AMapNaviListener>();
	private final NaviSetting naviSetting = new NaviSetting();
	private volatile AMapNaviPath naviPath;

	private volatile String carProvince;
	private volatile String carNumber;
	private volatile int timeForOneWord;
	private volatile boolean reCalculateForYaw;
	private volatile boolean reCalculateForTrafficJam;
	private volatile int connectionTimeout;
	private volatile int soTimeout;
	private volatile int emulatorSpeed = 60;
	private volatile boolean useExtraGps;
	private volatile Location extraFix;

	private Drive drive;
	private Aimless aimless;

	private AMapNavi() {
	}

	public static synchronized AMapNavi getInstance(Context context) {
		if (instance == null) {
			instance = new AMapNavi();
		}
		return instance;
	}

	public void addAMapNaviListener(AMapNaviListener listener) {
		if (listener != null && !listeners.contains(listener)) listeners.add(listener);
	}

	public void removeAMapNaviListener(AMapNaviListener listener) {
		listeners.remove(listener);
	}

	/** Ends navigation and aimless mode, forgets the listeners; the next getInstance starts anew. */
	public void destroy() {
		synchronized (AMapNavi.class) {
			if (instance == this) instance = null;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				endDrive();
				endAimless();
				listeners.clear();
				naviPath = null;
			}
		});
	}

	/**
	 * Plans a route from the first start point to the first end point with the strategy code
	 * (0 default, 2 shortest, 3 no expressways, 4 avoid congestion; others plan as 0). Way points
	 * are not supported: a non-empty list fails like bad points. The answer comes on the main
	 * looper: onCalculateRouteSuccess with the new getNaviPath, or onCalculateRouteFailure (2: a
	 * point is missing or invalid, 3: start and end less than a metre apart). Guidance in
	 * progress switches to the new path.
	 */
	public boolean calculateDriveRoute(List<NaviLatLng> from, List<NaviLatLng> to, List<NaviLatLng> wayPoints, final int strategy) {
		final double[] start = first(from), end = first(to);
		final boolean noWayPoints = wayPoints == null || wayPoints.isEmpty();
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!Route.valid(start) || !Route.valid(end) || !noWayPoints) {
					sendFailure(ERROR_INVALID_POINTS);
					return;
				}
				Route route = Route.plan(start, end, kind(strategy), System.currentTimeMillis());
				if (route == null) {
					sendFailure(ERROR_TOO_CLOSE);
					return;
				}
				naviPath = new AMapNaviPath(route);
				// The engine has one path: guidance in progress goes on along the new one.
				if (drive != null) drive.setRoute(route);
				for (AMapNaviListener l : listeners) l.onCalculateRouteSuccess();
			}
		});
		return true;
	}

	private void sendFailure(int code) {
		for (AMapNaviListener l : listeners) l.onCalculateRouteFailure(code);
	}

	private static double[] first(List<NaviLatLng> points) {
		if (points == null || points.isEmpty() || points.get(0) == null) return null;
		return new double[]{points.get(0).getLatitude(), points.get(0).getLongitude()};
	}

	static Route.Kind kind(int strategy) {
		switch (strategy) {
			case 2:
				return Route.Kind.SHORTEST;
			case 3:
				return Route.Kind.NO_EXPRESSWAY;
			case 4:
				return Route.Kind.AVOID_CONGESTION;
			default:
				return Route.Kind.DEFAULT;
		}
	}

	/** The last calculated path (replaced by a re-route), or null. */
	public AMapNaviPath getNaviPath() {
		return naviPath;
	}

	/** Traffic on [start, start + length) metres of the current path, runs of equal status merged. */
	public List<AMapTrafficStatus> getTrafficStatuses(int start, int length) {
		AMapNaviPath path = naviPath;
		if (path == null) return null;
		List<AMapTrafficStatus> result = new ArrayList<AMapTrafficStatus>();
		int pos = 0, runStatus = -1, runLength = 0, stop = start + length;
		for (Route.Step s : path.route().steps) {
			int from = Math.max(pos, start), until = Math.min(pos + s.length, stop);
			pos += s.length;
			if (until <= from) continue;
			if (s.status != runStatus && runLength > 0) {
				result.add(new AMapTrafficStatus(runLength, runStatus));
				runLength = 0;
			}
			runStatus = s.status;
			runLength += until - from;
		}
		if (runLength > 0) result.add(new AMapTrafficStatus(runLength, runStatus));
		return result;
	}

	/** Kept for the route requests; the stand-in has no driving restrictions to apply it to. */
	public void setCarNumber(String province, String number) {
		carProvince = province;
		carNumber = number;
	}

	/** Milliseconds per spoken word, kept for the voice texts (the stand-in does not pace them). */
	public void setTimeForOneWord(int ms) {
		timeForOneWord = ms;
	}

	/** Re-plan from the car position when it leaves the path by more than 50 m (GPS mode). */
	public void setReCalculateRouteForYaw(boolean enabled) {
		reCalculateForYaw = enabled;
	}

	/** Kept; the stand-in traffic model has no jams that would call for a re-route. */
	public void setReCalculateRouteForTrafficJam(boolean enabled) {
		reCalculateForTrafficJam = enabled;
	}

	/** Kept; the stand-in plans locally and opens no connection. */
	public void setConnectionTimeout(int ms) {
		connectionTimeout = ms;
	}

	/** Kept; the stand-in plans locally and opens no connection. */
	public void setSoTimeout(int ms) {
		soTimeout = ms;
	}

	/** km/h in emulator mode. */
	public void setEmulatorNaviSpeed(int kmh) {
		emulatorSpeed = kmh;
	}

	public NaviSetting getNaviSetting() {
		return naviSetting;
	}

	/** A fix for GPS mode and aimless mode, used while setIsUseExtraGPSData(true); type is not read. */
	public void setExtraGPSData(int type, Location location) {
		extraFix = location;
	}

	public void setIsUseExtraGPSData(boolean use) {
		useExtraGps = use;
	}

	/** Starts guidance on the current path; false when no path was calculated. */
	public boolean startNavi(final int mode) {
		final AMapNaviPath path = naviPath;
		if (path == null || (mode != GPSNaviMode && mode != EmulatorNaviMode)) return false;
		handler.post(new Runnable() {
			@Override
			public void run() {
				endDrive();
				drive = new Drive(mode, path.route());
				for (AMapNaviListener l : listeners) l.onStartNavi(mode);
				Route r = path.route();
				text(1, "开始导航，全程" + distanceText(r.allLength) + "，预计" + Math.max(1, Math.round(r.allTime / 60f)) + "分钟");
				drive.run();
			}
		});
		return true;
	}

	public void stopNavi() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				endDrive();
			}
		});
	}

	/** mode: 1 cameras and limits, 2 road traffic notices, 3 both (as NaviSetting allows). */
	public void startAimlessMode(final int mode) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				endAimless();
				aimless = new Aimless(mode);
				aimless.run();
			}
		});
	}

	public void stopAimlessMode() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				endAimless();
			}
		});
	}

	private void endDrive() {
		if (drive != null) {
			handler.removeCallbacks(drive);
			drive = null;
		}
	}

	private void endAimless() {
		if (aimless != null) {
			handler.removeCallbacks(aimless);
			aimless = null;
		}
	}

	private void text(int type, String text) {
		for (AMapNaviListener l : listeners) l.onGetNavigationText(type, text);
	}

	private static String distanceText(double metres) {
		if (metres >= 1000) return String.format(java.util.Locale.US, "%.1f公里", metres / 1000).replace(".0公里", "公里");
		return ((int) metres / 10 * 10) + "米";
	}

	private static String turnText(int icon) {
		switch (icon) {
			case Route.ICON_LEFT:
				return "左转";
			case Route.ICON_RIGHT:
				return "右转";
			case Route.ICON_LEFT_FRONT:
				return "向左前方行驶";
			case Route.ICON_RIGHT_FRONT:
				return "向右前方行驶";
			case Route.ICON_LEFT_BACK:
				return "向左后方行驶";
			case Route.ICON_RIGHT_BACK:
				return "向右后方行驶";
			case Route.ICON_U_TURN:
				return "掉头";
			default:
				return null;
		}
	}

	/** The car position: the extra GPS fix when in use, else the device position. */
	private double[] fix() {
		Location l = extraFix;
		if (useExtraGps && l != null) {
			return new double[]{l.getLatitude(), l.getLongitude(), l.getSpeed() * 3.6, l.hasBearing() ? l.getBearing() : -1};
		}
		double[] p = Position.current();
		return new double[]{p[0], p[1], 0, -1};
	}

	/** One guidance session; each run is a tick. */
	private class Drive implements Runnable {
		final int mode;
		Route route;
		double along;
		final long startTime = SystemClock.elapsedRealtime();
		int overspeedCount;
		/** Route cameras: {distance along the route, index in Facility.all()}. */
		final List<double[]> cameras = new ArrayList<double[]>();
		final Set<Integer> announcedCameras = new HashSet<Integer>();
		final Set<Integer> warnedCameras = new HashSet<Integer>();
		int announcedStep = -1, announcedLevel;
		int laneStep = -1;

		Drive(int mode, Route route) {
			this.mode = mode;
			setRoute(route);
		}

		void setRoute(Route r) {
			route = r;
			along = 0;
			announcedStep = -1;
			if (laneStep >= 0) {
				for (AMapNaviListener l : listeners) l.hideLaneInfo();
				for (AMapNaviListener l : listeners) l.hideCross();
				laneStep = -1;
			}
			cameras.clear();
			List<Facility> all = Facility.all();
			for (int i = 0; i < all.size(); i++) {
				double[] n = r.nearest(all.get(i).point);
				if (n[1] <= CAMERA_ON_ROUTE) cameras.add(new double[]{n[0], i});
			}
			java.util.Collections.sort(cameras, (a, b) -> Double.compare(a[0], b[0]));
		}

		@Override
		public void run() {
			if (drive != this) return;
			double speed;
			if (mode == EmulatorNaviMode) {
				speed = emulatorSpeed;
				along = Math.min(route.length(), along + speed / 3.6 * TICK_MS / 1000.0);
			} else {
				double[] f = fix();
				speed = f[2];
				double[] n = route.nearest(f);
				if (n[1] > YAW_DISTANCE && reCalculateForYaw) {
					reroute(f);
					if (drive == this) handler.postDelayed(this, TICK_MS);
					return;
				}
				along = n[0];
			}
			report(speed);
			double remaining = route.length() - along;
			if (drive != this) return;
			if ((mode == EmulatorNaviMode && remaining <= 0) || (mode == GPSNaviMode && remaining <= ARRIVE_DISTANCE)) {
				arrive();
			} else {
				handler.postDelayed(this, TICK_MS);
			}
		}

		private void reroute(double[] f) {
			for (AMapNaviListener l : listeners) l.onReCalculateRouteForYaw();
			Route r = Route.plan(new double[]{f[0], f[1]}, route.end(), route.kind, System.currentTimeMillis());
			if (r == null) {
				sendFailure(ERROR_TOO_CLOSE);
				return;
			}
			naviPath = new AMapNaviPath(r);
			setRoute(r);
			for (AMapNaviListener l : listeners) l.onCalculateRouteSuccess();
		}

		private void report(double speed) {
			double[] loc = route.locate(along);
			int step = (int) loc[2], point = (int) loc[3], heading = (int) Math.round(loc[4]);
			Route.Step s = route.steps.get(step);
			Route.Step next = step + 1 < route.steps.size() ? route.steps.get(step + 1) : null;
			double stepRemain = Math.max(0, route.stepEnd(step) - along);
			int pathRemain = (int) Math.round(route.length() - along);
			int stepTime = s.length > 0 ? (int) Math.round(s.time * stepRemain / s.length) : 0;

			double[] camera = null;
			for (double[] c : cameras) {
				if (c[0] >= along && c[0] - along <= CAMERA_RANGE) {
					camera = c;
					break;
				}
			}
			Facility f = camera == null ? null : Facility.all().get((int) camera[1]);
			int cameraDistance = camera == null ? 0 : (int) Math.round(camera[0] - along);
			NaviLatLng coord = new NaviLatLng(loc[0], loc[1]);
			NaviInfo info = new NaviInfo(mode, coord, heading, step, 0, point, s.road.roadName,
					next == null ? "目的地" : next.road.roadName, s.icon, (int) Math.round(stepRemain), stepTime,
					pathRemain, route.remainingTime(along),
					f == null ? null : new NaviLatLng(f.point[0], f.point[1]), cameraDistance,
					f == null ? 0 : f.cameraType, f == null ? 0 : f.limitKmh, -1);
			AMapNaviLocation location = new AMapNaviLocation(coord, (float) speed, heading, System.currentTimeMillis());
			for (AMapNaviListener l : listeners) l.onLocationChange(location);
			for (AMapNaviListener l : listeners) l.onNaviInfoUpdate(info);

			if (f != null) {
				int id = (int) camera[1];
				if (announcedCameras.add(id)) text(1, f.notice(cameraDistance));
				if (f.limitKmh > 0 && speed > f.limitKmh && cameraDistance <= OVERSPEED_RANGE && warnedCameras.add(id)) {
					overspeedCount++;
					text(8, "您已超速");
				}
			}
			guide(step, s, next, stepRemain);
		}

		/** Turn notices at 500 m and 150 m before the manoeuvre, lanes and junction from 300 m. */
		private void guide(int step, Route.Step s, Route.Step next, double stepRemain) {
			String turn = turnText(s.icon);
			if (laneStep >= 0 && laneStep != step) {
				for (AMapNaviListener l : listeners) l.hideLaneInfo();
				for (AMapNaviListener l : listeners) l.hideCross();
				laneStep = -1;
			}
			if (turn == null || next == null) return;
			int level = stepRemain <= 150 ? 2 : stepRemain <= 500 ? 1 : 0;
			if (step != announcedStep) {
				announcedStep = step;
				announcedLevel = 0;
			}
			if (level > announcedLevel) {
				announcedLevel = level;
				text(1, (level == 1 ? "前方" + distanceText(Math.round(stepRemain / 50) * 50) : "前方路口") + turn + "，进入" + next.road.roadName);
			}
			if (stepRemain <= LANE_RANGE && laneStep != step) {
				laneStep = step;
				boolean left = s.icon == Route.ICON_LEFT || s.icon == Route.ICON_LEFT_FRONT || s.icon == Route.ICON_LEFT_BACK || s.icon == Route.ICON_U_TURN;
				byte[][] lanes = Junction.lanes(left);
				for (AMapNaviListener l : listeners) l.showLaneInfo(new AMapLaneInfo[0], lanes[0], lanes[1]);
				List<double[]> c = s.coords, n = next.coords;
				double t = Geo.turn(Geo.bearing(c.get(c.size() - 2), c.get(c.size() - 1)), Geo.bearing(n.get(0), n.get(1)));
				AMapNaviCross cross = new AMapNaviCross(Junction.draw(t));
				for (AMapNaviListener l : listeners) l.showCross(cross);
			}
		}

		private void arrive() {
			if (laneStep >= 0) {
				for (AMapNaviListener l : listeners) l.hideLaneInfo();
				for (AMapNaviListener l : listeners) l.hideCross();
			}
			drive = null;
			text(1, "到达目的地，本次导航结束");
			AMapNaviStaticInfo stat = new AMapNaviStaticInfo((int) Math.round(along),
					(int) ((SystemClock.elapsedRealtime() - startTime) / 1000), overspeedCount);
			for (AMapNaviListener l : listeners) l.onArriveDestination(stat);
			for (AMapNaviListener l : listeners) l.onArriveDestination();
			if (mode == EmulatorNaviMode) {
				for (AMapNaviListener l : listeners) l.onEndEmulatorNavi();
			}
		}
	}

	/** Electronic-dog mode: facilities near the car, and road traffic notices. */
	private class Aimless implements Runnable {
		final int mode;
		final Set<Facility> announced = new HashSet<Facility>();
		final Set<Facility> warned = new HashSet<Facility>();
		int ticks;

		Aimless(int mode) {
			this.mode = mode;
		}

		@Override
		public void run() {
			if (aimless != this) return;
			double[] f = fix();
			double speed = f[2], heading = f[3];
			if ((mode & 1) != 0 && naviSetting.isCameraInfoUpdateEnabled()) {
				reportFacilities(f, speed, heading);
			}
			if ((mode & 2) != 0 && naviSetting.isTrafficInfoUpdateEnabled() && ticks % TRAFFIC_NOTICE_TICKS == 0) {
				text(1, Route.rushHour(System.currentTimeMillis()) ? "前方道路行驶缓慢" : "前方道路畅通");
			}
			ticks++;
			if (aimless == this) handler.postDelayed(this, TICK_MS);
		}

		/** Facilities within 500 m (only those ahead while the heading is known), nearest first. */
		private void reportFacilities(double[] f, double speed, double heading) {
			final double[] here = {f[0], f[1]};
			List<Facility> near = new ArrayList<Facility>();
			for (Facility fa : Facility.all()) {
				double d = Geo.distance(here, fa.point);
				boolean ahead = heading < 0 || d < 1 || Math.abs(Geo.turn(heading, Geo.bearing(here, fa.point))) <= 90;
				if (d <= CAMERA_RANGE && ahead) near.add(fa);
			}
			announced.retainAll(near);
			warned.retainAll(near);
			if (near.isEmpty()) return;
			java.util.Collections.sort(near, (a, b) -> Double.compare(Geo.distance(here, a.point), Geo.distance(here, b.point)));
			AMapNaviTrafficFacilityInfo[] infos = new AMapNaviTrafficFacilityInfo[near.size()];
			for (int i = 0; i < infos.length; i++) {
				Facility fa = near.get(i);
				infos[i] = new AMapNaviTrafficFacilityInfo(fa.broadcastType, (int) Math.round(Geo.distance(here, fa.point)),
						fa.point[1], fa.point[0], fa.limitKmh);
			}
			for (AMapNaviListener l : listeners) l.OnUpdateTrafficFacility(infos);
			for (int i = 0; i < infos.length; i++) {
				Facility fa = near.get(i);
				if (announced.add(fa)) text(1, fa.notice(infos[i].getDistance()));
				if (fa.limitKmh > 0 && speed > fa.limitKmh && infos[i].getDistance() <= OVERSPEED_RANGE
						&& warned.add(fa)) text(8, "您已超速");
			}
		}
	}
}
