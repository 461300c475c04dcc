/*
 * Bridges the AMap navigation engine to the library's NaviEventDispatcher notifications.
 * createRouter plans a route through AMapRoutePlanner and, on success, stores and reports the
 * converted NaviInfo. launchNavi then registers this object as the engine listener and starts GPS
 * or emulator guidance. Engine callbacks build a NaviInfo for each update, feed NaviStatistics
 * with remaining distance and over-speed text, and forward recalculation, traffic, cross and lane
 * events. Arrival, emulator end and release stop the trip, clear the stored route state and detach
 * the listener; callbacks that read naviInfo need a planning or recalculation to have set it
 * first.
 */
package com.dorbevan.ailbs.navi.amap2;

import android.text.TextUtils;

import com.amap.api.navi.AMapNavi;
import com.amap.api.navi.AMapNaviListener;
import com.amap.api.navi.model.AMapLaneInfo;
import com.amap.api.navi.model.AMapNaviCross;
import com.amap.api.navi.model.AMapNaviInfo;
import com.amap.api.navi.model.AMapNaviLocation;
import com.amap.api.navi.model.AMapNaviPath;
import com.amap.api.navi.model.AMapNaviStaticInfo;
import com.amap.api.navi.model.AMapNaviTrafficFacilityInfo;
import com.amap.api.navi.model.AimLessModeCongestionInfo;
import com.amap.api.navi.model.AimLessModeStat;
import com.amap.api.navi.model.NaviLatLng;
import com.autonavi.tbt.NaviStaticInfo;
import com.autonavi.tbt.TrafficFacilityInfo;
import com.dorbevan.aibase.common.AILog;
import com.dorbevan.aibase.common.logger.LogLevel;
import com.dorbevan.ailbs.LbsManager;
import com.dorbevan.ailbs.base.Cancelable;
import com.dorbevan.ailbs.base.QueryOption;
import com.dorbevan.ailbs.base.QueryResult;
import com.dorbevan.ailbs.base.QuerySource;
import com.dorbevan.ailbs.base.callback.ResultCallback;
import com.dorbevan.ailbs.bean.GeoPoint;
import com.dorbevan.ailbs.bean.TrafficStatus;
import com.dorbevan.ailbs.util.RouteConverter;
import com.dorbevan.ailbs.navi.amap.AMapRoutePlanner;
import com.dorbevan.ailbs.navi.base.NaviEventDispatcher;
import com.dorbevan.ailbs.navi.bean.NaviInfo;
import com.dorbevan.ailbs.navi.bean.NaviStatistics;
import com.dorbevan.ailbs.navi.request.RoutePlanRequest;
import com.dorbevan.ailbs.navi.result.RouteResult;

import java.util.List;

public class AMapNavigator extends NaviEventDispatcher implements AMapNaviListener {
	private static final String TAG = "AMapNavigtor";
	/**
	 * Handle from the current planning query; it is cleared when planning succeeds or fails, and
	 * cancel uses it to abort planning.
	 */
	private Cancelable routePlanner;
	private boolean engineReady = false;
	/**
	 * Set only by the engine's onStartNavi and cleared when a trip ends; release does nothing
	 * while it is false.
	 */
	private boolean naviStarted = false;

	/**
	 * True from a successful launch until the first accepted info update, letting that update
	 * through the start-point filter in onNaviInfoUpdate.
	 */
	private boolean justPlanned = false;
	/**
	 * Accumulates one trip's distance, timestamps and over-speed count; it is reset at launch and
	 * again after each end report.
	 */
	private NaviStatistics statistics = new NaviStatistics();
	/**
	 * Request from the last createRouter call, reused when the engine recalculates the route;
	 * cleared by clearState.
	 */
	private RoutePlanRequest naviOption;
	private NaviInfo naviInfo;
	/**
	 * Last engine update accepted by onNaviInfoUpdate; it stays null until the first one, which
	 * keeps the start-point filter off for that update.
	 */
	private com.amap.api.navi.model.NaviInfo amapNaviInfo;


	/**
	 * Rejects a null request, or one without an activity, with IllegalArgumentException. Detaches
	 * this listener from the engine before planning; launchNavi reattaches it once the route is
	 * ready. Returns this, so the caller's Cancelable is this navigator's cancel method.
	 */
	@Override
	public Cancelable createRouter(final RoutePlanRequest request) {
		if (request == null) throw new IllegalArgumentException("navi option can not be null");
		if (request.getActivity() == null) throw new IllegalArgumentException("activity can not be null");
		naviOption = request;
		AILog.d(TAG, "remove listener = " + this, LogLevel.RELEASE);
		getAMapNavi().removeAMapNaviListener(this);

		AMapRoutePlanner planner = new AMapRoutePlanner();
		routePlanner = planner.startQuery(request, new ResultCallback() {

			// Reports the route with the recalculation flag false, then starts guidance. Only a
			// successful start resets the statistics and reports navi start; otherwise an error
			// with code -1 is sent.
			@Override
			public void onSuccess(QueryOption option, QueryResult result) {
				AILog.d(TAG, "on route plan success", LogLevel.RELEASE);
				routePlanner = null;
				RouteResult navResult = (RouteResult) result;
				naviInfo = (NaviInfo) navResult.getData();
				notifyCalculateRouteSuccess(request, naviInfo, false);
				if (launchNavi(request)) {
					justPlanned = true;
					statistics.reset();
					// At launch the remaining distance equals the total, so a route of length 5000
					// gives updateDistance(5000, 5000).
					statistics.updateDistance(naviInfo.getAllLength(), naviInfo.getAllLength());
					statistics.setStartTimestamp(System.currentTimeMillis());
					notifyNaviStart(request);
				} else {
					notifyNaviError(-1, "navi start error");
				}
			}


			@Override
			public void onFailure(QueryOption option, int errorCode, String msg) {
				AILog.d(TAG, "on route plan error = " + errorCode, LogLevel.RELEASE);
				// A failure is reported only while the planning handle is still held; the handle
				// is cleared either way.
				if (routePlanner != null) {
					notifyCalculateRouteFailure(request, errorCode, false);
				}
				routePlanner = null;
			}

		}, null);

		return this;
	}

	/**
	 * 结束导航
	 */
	@Override
	public void release() {
		AILog.d(TAG, "stopNavi=" + naviStarted, LogLevel.RELEASE);
		// Without a prior onStartNavi nothing is stopped, cleared or detached. Otherwise the
		// engine is stopped first, then the state is cleared and this listener removed.
		if (!naviStarted) return;
		naviStarted = false;
		getAMapNavi().stopNavi();
		AILog.d(TAG, "remove listener = " + this, LogLevel.RELEASE);
		clearState();
		AMapNavi.getInstance(LbsManager.getInstance().getContext()).removeAMapNaviListener(this);
	}

	/**
	 * 取消路线规划
	 */
	@Override
	public void cancel() {
		AILog.d(TAG, "cancelRoutePlan");
		if (routePlanner != null) {
			routePlanner.cancel();
		}
		// Whether or not planning was pending, this listener is attached to the engine again,
		// undoing the removal done at the start of createRouter.
		AMapNavi.getInstance(LbsManager.getInstance().getContext()).addAMapNaviListener(this);
	}


	@Override
	public void onInitNaviFailure() {
		AILog.d(TAG, "onInitNaviFailure", LogLevel.RELEASE);
		engineReady = false;
	}

	@Override
	public void onInitNaviSuccess() {
		AILog.d(TAG, "onInitNaviSuccess", LogLevel.RELEASE);
		engineReady = true;
	}

	/**
	 * 开始导航回调函数。
	 *
	 */
	@Override
	public void onStartNavi(int type) {
		AILog.d(TAG, "onStartNavi", LogLevel.RELEASE);
		// release relies on this flag to know there is a trip to stop.
		naviStarted = true;
	}

	/**
	 * 实时交通状态回调函数
	 *
	 */
	@Override
	public void onTrafficStatusUpdate() {
		AILog.d(TAG, "onTrafficStatusUpdate", LogLevel.RELEASE);
		// Rebuilds traffic statuses from the engine's current path and stores them on the route
		// info that later updates are built from.
		List<TrafficStatus> statuses = RouteConverter.buildTrafficStatuses(getAMapNavi().getNaviPath());
		naviInfo.setTrafficStatuses(statuses);
		notifyTrafficStatusUpdate(naviInfo);
	}

	@Override
	public void onLocationChange(AMapNaviLocation location) {
	}

	/**
	 * 播报类型和播报文字回调函数
	 *
	 */
	@Override
	public void onGetNavigationText(int type, String text) {
		AILog.d(TAG, "onGetNavigationText=" + text + ",type=" + type, LogLevel.RELEASE);
		// Type 8 is passed on as the alarm flag; every other type is not.
		boolean alarm = type == 8;
		notifyNavigationText(QuerySource.AMAP, text, alarm);
		// Only non-empty text goes to the statistics' over-speed check.
		if (!TextUtils.isEmpty(text)) {
			statistics.checkOverSpeedText(text);
		}
	}

	/**
	 * 模拟导航到终点
	 *
	 */
	@Override
	public void onEndEmulatorNavi() {
		AILog.d(TAG, "onEndEmulatorNavi", LogLevel.RELEASE);
		statistics.setEndTimestamp(System.currentTimeMillis());
		AILog.e(TAG, "Navi Statistics: " + statistics);
		// Figures are read before reset so the end notification carries this trip's totals; used
		// time is narrowed from long to int.
		long usedDistance = statistics.getUsedDistance();
		int usedTime = (int) statistics.getUsedTime();
		int overSpeedCount = statistics.getOverSpeedCount();
		statistics.reset();
		notifyNaviEnd(usedDistance, usedTime, overSpeedCount);
		AILog.d(TAG, "remove listener = " + this, LogLevel.RELEASE);
		// Clearing state and detaching the listener here, plus resetting naviStarted, make a later
		// release a no-op.
		clearState();
		AMapNavi.getInstance(LbsManager.getInstance().getContext()).removeAMapNaviListener(this);
		naviStarted = false;
	}

	/**
	 * 到达目的地后回调函数
	 *
	 */
	@Override
	public void onArriveDestination() {
		AILog.d(TAG, "onArriveDestination", LogLevel.RELEASE);
		// Same end sequence as onEndEmulatorNavi: report totals, clear state, detach the listener,
		// then mark the trip stopped.
		statistics.setEndTimestamp(System.currentTimeMillis());
		AILog.e(TAG, "Navi Statistics: " + statistics);
		long usedDistance = statistics.getUsedDistance();
		int usedTime = (int) statistics.getUsedTime();
		int overSpeedCount = statistics.getOverSpeedCount();
		statistics.reset();
		notifyNaviEnd(usedDistance, usedTime, overSpeedCount);
		clearState();
		AMapNavi.getInstance(LbsManager.getInstance().getContext()).removeAMapNaviListener(this);
		naviStarted = false;
	}

	/**
	 * gps开关状态回调
	 */
	@Override
	public void onGpsOpenStatus(boolean enabled) {
	}

	/**
	 * 到达目的地回调函数
	 *
	 */
	@Override
	public void onArriveDestination(NaviStaticInfo stat) {
		AILog.d(TAG, "onArriveDestination=" + stat.toString(), LogLevel.RELEASE);
	}

	/**
	 * 到达目的地后回调函数
	 *
	 */
	@Override
	public void onArriveDestination(AMapNaviStaticInfo stat) {
		AILog.d(TAG, "onArriveDestination=" + stat.toString(), LogLevel.RELEASE);
	}

	/**
	 * 路线计算成功回调函数
	 *
	 */
	@Override
	public void onCalculateRouteSuccess() {
		AILog.d(TAG, "onCalculateRouteSuccess", LogLevel.RELEASE);
		// Each route calculation that reaches this listener replaces the stored route info with
		// one converted from the engine's current path and the saved request. It is reported with
		// the recalculation flag true, unlike the initial plan in createRouter.
		statistics.recalculateForYaw();
		naviInfo = RouteConverter.toNaviInfo(naviOption, getAMapNavi().getNaviPath());
		notifyCalculateRouteSuccess(naviOption, naviInfo, true);
	}

	/**
	 * 路线计算失败回调函数
	 *
	 */
	@Override
	public void onCalculateRouteFailure(int errorCode) {
		AILog.d(TAG, "onCalculateRouteFailure=" + errorCode, LogLevel.RELEASE);
		// Reported with the saved request and the recalculation flag true.
		notifyCalculateRouteFailure(naviOption, errorCode, true);
	}

	@Override
	public void notifyParallelRoad(int type) {
	}

	@Override
	public void OnUpdateTrafficFacility(AMapNaviTrafficFacilityInfo info) {
	}

	/**
	 * 偏航后重新计算路线回调
	 *
	 */
	@Override
	public void onReCalculateRouteForYaw() {
		AILog.d(TAG, "onReCalculateRouteForYaw", LogLevel.RELEASE);
		notifyReCalculateRouteForYaw();
	}

	/**
	 * 拥堵后重新计算路线回调
	 *
	 */
	@Override
	public void onReCalculateRouteForTrafficJam() {
		AILog.d(TAG, "onReCalculateRouteForTrafficJam", LogLevel.RELEASE);
		notifyReCalculateRouteForTraffic();
	}

	/**
	 * 到达途经点的回调函数
	 *
	 */
	@Override
	public void onArrivedWayPoint(int wayID) {
		AILog.d(TAG, "onArrivedWayPoint", LogLevel.RELEASE);
	}

	@Override
	public void onNaviInfoUpdated(AMapNaviInfo info) {
		AILog.d(TAG, "onNaviInfoUpdated", LogLevel.RELEASE);
	}

	/**
	 * 导航信息更新回调
	 *
	 */
	@Override
	public void onNaviInfoUpdate(com.amap.api.navi.model.NaviInfo naviInfo) {
		AILog.d(TAG, "onNaviInfoUpdate", LogLevel.RELEASE);
		// The start-point filter runs only when an earlier update was accepted and the engine has
		// a path with a start point, so the very first update is never filtered.
		if (amapNaviInfo != null && (naviInfo != null)) {
			AMapNavi navi = getAMapNavi();
			if (navi != null) {
				AMapNaviPath amapNaviPath = navi.getNaviPath();
				if (amapNaviPath != null) {
					NaviLatLng start = amapNaviPath.getStartPoint();
					if (start != null) {
						// skip updates still reporting the start point, except right after planning
						if (start.equals(naviInfo.getCoord()) && !justPlanned) {
							AILog.w(TAG, "equals start point");
							return;
						}
					}
				}
			}
		}
		// justPlanned lasts for exactly one accepted update.
		if (justPlanned) {
			justPlanned = false;
		}

		amapNaviInfo = naviInfo;
		if (amapNaviInfo != null) {
			// Feeds the statistics the total length and the engine's remaining distance; a total
			// of 5000 with 3200 remaining gives updateDistance(5000, 3200).
			statistics.updateDistance(this.naviInfo.getAllLength(), amapNaviInfo.getPathRetainDistance());
		}
		// Each update starts from the stored route info and overlays the engine's per-update
		// fields before it is dispatched.
		NaviInfo buildedInfo = new NaviInfo(this.naviInfo);
		// A camera coordinate is set only when the engine supplies one; GeoPoint takes longitude
		// before latitude.
		if (naviInfo.getCameraCoord() != null)
			buildedInfo.setCameraCoord(new GeoPoint(naviInfo.getCameraCoord().getLongitude(), naviInfo.getCameraCoord().getLatitude()));
		buildedInfo.setCameraDistance(naviInfo.getCameraDistance());
		buildedInfo.setCameraType(naviInfo.getCameraType());
		// The speed limit is copied only when the camera type is 0; otherwise it keeps whatever
		// the route info holds.
		if (naviInfo.getCameraType() == 0)
		buildedInfo.setLimitSpeed(naviInfo.getLimitSpeed());
		buildedInfo.setCarCoord(new GeoPoint(naviInfo.getCoord().getLongitude(), naviInfo.getCoord().getLatitude()));
		buildedInfo.setCurLink(naviInfo.getCurLink());
		buildedInfo.setCurPoint(naviInfo.getCurPoint());
		buildedInfo.setCurRoadName(naviInfo.getCurrentRoadName());
		buildedInfo.setNextRoadName(naviInfo.getNextRoadName());
		buildedInfo.setCurStep(naviInfo.getCurStep());
		buildedInfo.setCurStepRetainDistance(naviInfo.getCurStepRetainDistance());
		buildedInfo.setCurStepRetainTime(naviInfo.getCurStepRetainTime());
		buildedInfo.setPathRetainDistance(naviInfo.getPathRetainDistance());
		buildedInfo.setPathRetainTime(naviInfo.getPathRetainTime());
		buildedInfo.setDirection(naviInfo.getDirection());
		buildedInfo.setIconType(naviInfo.getIconType());
		buildedInfo.setServiceAreaDistance(naviInfo.getServiceAreaDistance());
		buildedInfo.setNaviType(naviInfo.getNaviType());

		notifyNaviInfoUpdate(buildedInfo);
	}

    /**
     * 多路线计算成功回调
     * @param ids 路线ID数组
     */
    @Override
    public void onCalculateMultipleRoutesSuccess(int[] ids) {
	}

	/**
	 * 更新摄像头信息回调
	 *
	 */
	@Override
	public void OnUpdateTrafficFacility(TrafficFacilityInfo info) {
		AILog.d(TAG, "OnUpdateTrafficFacility", LogLevel.RELEASE);
	}


	/**
	 * 更新路线过程信息
	 *
	 */
	@Override
	public void updateAimlessModeStatistics(AimLessModeStat stat) {
	}

	/**
	 * 更新前方路线拥堵统计信息
	 *
	 */
	@Override
	public void updateAimlessModeCongestionInfo(AimLessModeCongestionInfo info) {
	}

	/**
	 * 显示路口放大图
	 *
	 */
	@Override
	public void showCross(AMapNaviCross cross) {
		AILog.d(TAG, "showCross", LogLevel.RELEASE);
		// Forwards the engine's crossing bitmap with a show flag of true; hideCross sends false
		// and null.
		notifyShowCross(true, cross.getBitmap());
	}

	/**
	 * 隐藏路口放大图
	 *
	 */
	@Override
	public void hideCross() {
		AILog.d(TAG, "hideCross", LogLevel.RELEASE);
		notifyShowCross(false, null);
	}

	/** 显示车道信息
	 * @param laneInfos 车道信息的描述集合
	 * @param drawBack 车道空信息的底图数据。
	 * @param drawFront 车道是背景（字符标识以及车道线）数据。
	 *
	 */
	@Override
	public void showLaneInfo(AMapLaneInfo[] laneInfos, byte[] drawBack, byte[] drawFront) {
		AILog.d(TAG, "showLaneInfo", LogLevel.RELEASE);
		// Forwards the two lane image byte arrays with a show flag of true; hideLaneInfo sends
		// false with nulls.
		notifyShowLaneInfo(true, drawBack, drawFront);
	}

	/**
	 * 隐藏车道信息
	 *
	 */
	@Override
	public void hideLaneInfo() {
		AILog.d(TAG, "hideLaneInfo", LogLevel.RELEASE);
		notifyShowLaneInfo(false, null, null);
	}

	@Override
	public void OnUpdateTrafficFacility(AMapNaviTrafficFacilityInfo[] infos) {
	}

	/**
	 * Fetches the engine instance for LbsManager's context on every call, as several methods also
	 * do inline.
	 */
	private AMapNavi getAMapNavi() {
		return AMapNavi.getInstance(LbsManager.getInstance().getContext());
	}

	/**
	 * Turns on recalculation for yaw and traffic jams and sets 10000 ms connection and socket
	 * timeouts. The listener is attached before startNavi so that start callbacks arrive. A
	 * simulator request selects emulator mode at speed 120.
	 */
	private boolean launchNavi(final RoutePlanRequest request) {
		AMapNavi amapNavi = getAMapNavi();
		amapNavi.setReCalculateRouteForYaw(true);
		amapNavi.setReCalculateRouteForTrafficJam(true);
		amapNavi.setConnectionTimeout(10000);
		amapNavi.setSoTimeout(10000);
		AILog.d(TAG, "set listener = " + this, LogLevel.RELEASE);
		getAMapNavi().addAMapNaviListener(this);
		// The startNavi result decides the success branch in createRouter: false there leads to a
		// navi start error with code -1.
		boolean result = false;
		if (request.isSimulatorNavi()) {
			getAMapNavi().setEmulatorNaviSpeed(120);
			result = getAMapNavi().startNavi(AMapNavi.EmulatorNaviMode);
		} else {
			result = getAMapNavi().startNavi(AMapNavi.GPSNaviMode);
		}
		return result;
	}

	/**
	 * The route info, last update and request come back only through a new successful plan; the
	 * route info can also come back through an engine recalculation.
	 */
	private void clearState() {
		naviInfo = null;
		amapNaviInfo = null;
		naviOption = null;
	}
}
