/*
 * Plans a driving route through the shared AMapNavi instance and reports the result to a
 * ResultCallback. startQuery builds one-point start and end lists from the request, registers an
 * anonymous listener, starts the timer, applies the optional car number and per-word timing, and
 * then calls calculateDriveRoute. The listener's success and failure handlers check and set the
 * inherited finished flag, which cancel and onTimeout also set, so a route that arrives after a
 * cancel or timeout is dropped. A success turns the AMap path into a NaviInfo inside a
 * RouteResult. Every failure reaches the callback as code 31, with the numeric reason only in the
 * message.
 */
package com.dorbevan.ailbs.navi.amap;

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
import com.amap.api.navi.model.NaviInfo;
import com.amap.api.navi.model.NaviLatLng;
import com.autonavi.tbt.NaviStaticInfo;
import com.autonavi.tbt.TrafficFacilityInfo;
import com.dorbevan.aibase.common.AILog;
import com.dorbevan.aibase.common.logger.LogLevel;
import com.dorbevan.ailbs.LbsManager;
import com.dorbevan.ailbs.base.AbstractQuery;
import com.dorbevan.ailbs.base.Cancelable;
import com.dorbevan.ailbs.base.QueryOption;
import com.dorbevan.ailbs.base.QueryResult;
import com.dorbevan.ailbs.base.callback.ResultCallback;
import com.dorbevan.ailbs.util.RouteConverter;
import com.dorbevan.ailbs.navi.result.RouteResult;
import com.dorbevan.ailbs.navi.request.RoutePlanRequest;
import com.dorbevan.ailbs.route.base.RouteStrategy;

import java.util.ArrayList;
import java.util.List;

public class AMapRoutePlanner extends AbstractQuery {
    /**
     * Held in a field so that cancel and onTimeout remove the same instance that startQuery
     * registered.
     */
    private AMapNaviListener listener;

    @Override
    public Cancelable startQuery(final QueryOption option, final ResultCallback callback, final List<QueryResult> results) {
        // Cleared at the start of each query so an instance that was reused can report again; it
        // must be false before the listener is registered.
        finished = false;
        // The option must be a RoutePlanRequest with a non-null start and end; otherwise the cast
        // or the coordinate reads throw before anything is registered.
        RoutePlanRequest request = (RoutePlanRequest) option;
        ArrayList<NaviLatLng> mStartPoiList = new ArrayList<>();
        mStartPoiList.add(new NaviLatLng(request.getStart().getLatitude(), request.getStart().getLongitude()));
        ArrayList<NaviLatLng> mEndPoiList = new ArrayList<>();
        mEndPoiList.add(new NaviLatLng(request.getEnd().getLatitude(), request.getEnd().getLongitude()));
        RouteStrategy strategy = request.getStrategy();
        // Maps the request's strategy to the integer code that calculateDriveRoute takes as its
        // last argument.
        final int code = RouteStrategy.StrategyCodes.getCode(strategy);
        AILog.d("AIQuery", "AMapNaviPlan, Strategy:" + (strategy) + ":(" + RouteStrategy.getRouteSearchStrategyDescrption(strategy) + ")  , from:" + request.getStart().getPoint().toString() + ", to:" + request.getEnd().getPoint().toString(), LogLevel.RELEASE);
        // Only onCalculateRouteSuccess and onCalculateRouteFailure do any work; every other
        // callback of the interface is left empty.
        listener = new AMapNaviListener() {
            @Override
            public void onInitNaviFailure() {

            }

            @Override
            public void onGetNavigationText(int i, String s) {

            }

            @Override
            public void onLocationChange(AMapNaviLocation aMapNaviLocation) {

            }

            @Override
            public void onArriveDestination() {

            }

            @Override
            public void onStartNavi(int i) {

            }

            @Override
            public void onCalculateRouteSuccess() {
                // Removed first because AMapNavi is a process-wide instance; otherwise this
                // query's listener would keep receiving events from later calculations.
                AMapNavi.getInstance(LbsManager.getInstance().getContext()).removeAMapNaviListener(listener);
                cancelTimer();
                if (!finished) {
                    finished = true;
                    // The success callback carries no path, so the result is read back from the
                    // navi instance that just calculated it.
                    AMapNaviPath mAMapNaviPath = AMapNavi.getInstance(LbsManager.getInstance().getContext()).getNaviPath();
                    if (mAMapNaviPath != null) {
                        AILog.d("AIQuery", "AMapRoutePlan calculate success = "+mAMapNaviPath);
                        notifySuccess((RoutePlanRequest) option, callback, mAMapNaviPath, results);
                    } else {
                        AILog.d("AIQuery", "AMapRoutePlan result is null");
                        // -1 marks the case where the SDK reported success but held no path.
                        notifyFailure((RoutePlanRequest) option, callback, -1, results);
                    }
                }
            }

            @Override
            public void onCalculateRouteFailure(int errorCode) {
                AMapNavi.getInstance(LbsManager.getInstance().getContext()).removeAMapNaviListener(listener);
                cancelTimer();
                AILog.d("AIQuery", "AMapRoutePlan calculate fail");
                // A query already cancelled or timed out gets no failure report.
                if (!finished) {
                    finished = true;
                    // The SDK error code is carried only in the failure message text.
                    notifyFailure((RoutePlanRequest) option, callback, errorCode, results);
                }
            }

            @Override
            public void onReCalculateRouteForYaw() {

            }

            @Override
            public void onReCalculateRouteForTrafficJam() {

            }

            @Override
            public void onArrivedWayPoint(int i) {

            }

            @Override
            public void onGpsOpenStatus(boolean b) {

            }

            @Override
            public void onNaviInfoUpdated(AMapNaviInfo aMapNaviInfo) {

            }

            @Override
            public void OnUpdateTrafficFacility(TrafficFacilityInfo trafficFacilityInfo) {

            }

            @Override
            public void OnUpdateTrafficFacility(AMapNaviTrafficFacilityInfo aMapNaviTrafficFacilityInfo) {

            }

            @Override
            public void updateAimlessModeStatistics(AimLessModeStat aimLessModeStat) {

            }

            @Override
            public void updateAimlessModeCongestionInfo(AimLessModeCongestionInfo aimLessModeCongestionInfo) {

            }

            @Override
            public void onCalculateMultipleRoutesSuccess(int[] ints) {

            }

            @Override
            public void notifyParallelRoad(int i) {

            }

            @Override
            public void OnUpdateTrafficFacility(AMapNaviTrafficFacilityInfo[] aMapNaviTrafficFacilityInfos) {

            }

            @Override
            public void onInitNaviSuccess() {

            }

            @Override
            public void onEndEmulatorNavi() {

            }

            @Override
            public void onArriveDestination(NaviStaticInfo naviStaticInfo) {

            }

            @Override
            public void onArriveDestination(AMapNaviStaticInfo aMapNaviStaticInfo) {

            }

            @Override
            public void onTrafficStatusUpdate() {

            }

            @Override
            public void onNaviInfoUpdate(NaviInfo naviInfo) {

            }

            @Override
            public void hideCross() {

            }

            @Override
            public void showCross(AMapNaviCross aMapNaviCross) {

            }

            @Override
            public void showLaneInfo(AMapLaneInfo[] aMapLaneInfos, byte[] bytes, byte[] bytes1) {

            }

            @Override
            public void hideLaneInfo() {

            }

        };
        // Registered before calculateDriveRoute so a result delivered straight away is still seen.
        AMapNavi.getInstance(LbsManager.getInstance().getContext()).addAMapNaviListener(listener);
        // The timer is started before the calculation, so a calculation that never calls back ends
        // in onTimeout.
        restartTimer(option, callback, null);
        String carNumber = request.getCarNumber();
        int timeForOneWord = request.getTimeForOneWord();
        AILog.d("AIQuery", "amap plan: " + code + ", carNum:" + carNumber + ", timeForOneWord:" + timeForOneWord, LogLevel.RELEASE);
        // The first character goes to the province argument and the rest to the licence; for
        // example "A12345" becomes "A" and "12345". Numbers of two characters or fewer are not
        // passed on.
        if (!TextUtils.isEmpty(carNumber) && carNumber.length() > 2) {
            String provice = carNumber.substring(0, 1);
            String license = carNumber.substring(1);
            AMapNavi.getInstance(LbsManager.getInstance().getContext()).setCarNumber(provice, license);
        }
        // The request defaults to -1, so only a positive value reaches the SDK.
        if (timeForOneWord > 0) {
            AMapNavi.getInstance(LbsManager.getInstance().getContext()).setTimeForOneWord(timeForOneWord);
        }
        // Waypoints are passed as null, so only the start and end points shape the route.
        AMapNavi.getInstance(LbsManager.getInstance().getContext()).calculateDriveRoute(mStartPoiList, mEndPoiList, null, code);
        return this;
    }


    /**
     * Sets finished without notifying, so any later listener callback reports nothing and the
     * caller gets no result for a cancelled query.
     */
    @Override
    public void cancel() {
        AILog.d("AIQuery", "AMapRoutePlan cancel");
        finished = true;
        cancelTimer();
        AMapNavi.getInstance(LbsManager.getInstance().getContext()).removeAMapNaviListener(listener);
    }

    /**
     * Reports error 1000 without first checking finished, then marks the query done so a late
     * listener callback is ignored.
     */
    @Override
    public void onTimeout(final QueryOption option, final ResultCallback callback, final List<QueryResult> results) {
        AILog.d("AIQuery", "AMapRoutePlan timeout");
        finished = true;
        AMapNavi.getInstance(LbsManager.getInstance().getContext()).removeAMapNaviListener(listener);
        notifyFailure((RoutePlanRequest) option, callback, 1000, results);
    }

    /**
     * The SDK's error code is not passed on as the failure code: the callback always gets 31, and
     * a timeout appears as the message "查询失败,1000". With a null callback only the log lines are
     * written.
     */
    private void notifyFailure(final RoutePlanRequest request, final ResultCallback callback, int error, final List<QueryResult> results) {
        AILog.d("AIQuery", "AMapRoutePlan no result");
        if (callback != null) {
            AILog.d("AIQuery", "AMapRoutePlan no result back error");
            callback.onFailure(request, 31, String.format("查询失败,%s", error + ""));
        }
    }

    /**
     * RouteConverter receives the request along with the path, so the NaviInfo is built from both.
     * With a null callback the converted result is discarded.
     */
    private void notifySuccess(final RoutePlanRequest request, final ResultCallback callback, AMapNaviPath result, List<QueryResult> results) {
        AILog.d("AIQuery", "AMapRerouteSearch has result");
        com.dorbevan.ailbs.navi.bean.NaviInfo data = RouteConverter.toNaviInfo(request, result);
        RouteResult<com.dorbevan.ailbs.navi.bean.NaviInfo> routeResult = new RouteResult<>();
        routeResult.setData(data);
        if (callback != null) {
            callback.onSuccess(request, routeResult);
        }
    }


}
