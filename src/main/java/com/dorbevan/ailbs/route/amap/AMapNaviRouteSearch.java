/*
 * Plans a driving route with the AMap navigation engine, running one calculation per strategy held
 * by the RouteRequest and merging the results. startQuery registers a listener on the shared
 * AMapNavi instance, starts the inherited timer, may set the car plate and requests a route. The
 * listener, onTimeout or cancel then settles the round through the finished flag and unregisters
 * the listener. Successful rounds collect in routeList, which onResultFound and onNoResult extend
 * until hasMore is false and then pass to assemble. Because routeList lives on the instance, each
 * search needs its own instance, as RouteSearchEntry provides.
 */
package com.dorbevan.ailbs.route.amap;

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
import com.dorbevan.ailbs.base.Cancelable;
import com.dorbevan.ailbs.base.PagedQuery;
import com.dorbevan.ailbs.base.QueryOption;
import com.dorbevan.ailbs.base.QueryResult;
import com.dorbevan.ailbs.base.callback.ResultCallback;
import com.dorbevan.ailbs.bean.RouteInfo;
import com.dorbevan.ailbs.util.RouteConverter;
import com.dorbevan.ailbs.route.request.RouteRequest;
import com.dorbevan.ailbs.route.base.RouteResultAssembler;
import com.dorbevan.ailbs.route.base.RouteStrategy;
import com.dorbevan.ailbs.route.result.RouteResult;

import java.util.ArrayList;
import java.util.List;

public class AMapNaviRouteSearch extends RouteResultAssembler {

    /**
     * Kept so the same listener object can be removed from the AMapNavi singleton on success,
     * failure, timeout or cancel.
     */
    private AMapNaviListener naviListener;
    /**
     * Holds one RouteResult per successful strategy across rounds; onNoResult, onResultFound and
     * onTimeout all read and extend this field.
     */
    private List<QueryResult> routeList = new ArrayList<QueryResult>();

    @Override
    public Cancelable startQuery(final QueryOption query, final ResultCallback callback, final List<QueryResult> mergeBackResults) {
        AILog.d("AIQuery", "AMapRouteSearch query: " + query, LogLevel.RELEASE);
        finished = false;

        List<NaviLatLng> startPoint = new ArrayList<NaviLatLng>();
        startPoint.add(new NaviLatLng(((RouteRequest) query).getStart().getLatitude(),
                ((RouteRequest) query).getStart().getLongitude()));

        List<NaviLatLng> endPoint = new ArrayList<NaviLatLng>();
        endPoint.add(new NaviLatLng(((RouteRequest) query).getEnd().getLatitude(),
                ((RouteRequest) query).getEnd().getLongitude()));

        // Each call consumes one strategy from the request; this search takes its engine code from
        // StrategyCodes, while the drive search uses StrategyCodesAlt.
        final RouteStrategy strategy = ((RouteRequest) query).nextStrategy();
        int searchStrategy = RouteStrategy.StrategyCodes.getCode(strategy);

        AILog.d("AIQuery", "AMapRouteSearch, Strategy:" + strategy + ":("
                        + RouteStrategy.getRouteSearchStrategyDescrption(strategy)
                        + ")  , routeSearchStrategy:" + searchStrategy + " , from:"
                        + ((RouteRequest) query).getStart().getPoint().toString() + ", to:"
                        + ((RouteRequest) query).getEnd().getPoint().toString(),
                LogLevel.RELEASE);

        // Only onCalculateRouteSuccess and onCalculateRouteFailure act; all other callbacks are
        // empty.
        naviListener = new AMapNaviListener() {

			@Override
			public void onReCalculateRouteForYaw() {}

			@Override
			public void onReCalculateRouteForTrafficJam() {}

			@Override
			public void onLocationChange(AMapNaviLocation location) {}

			@Override
			public void onGetNavigationText(int type, String text) {}

			@Override
			public void onGpsOpenStatus(boolean enabled) {}

			@Override
			public void onNaviInfoUpdated(AMapNaviInfo naviInfo) {}

			@Override
			public void onNaviInfoUpdate(NaviInfo naviinfo) {}

			@Override
			public void OnUpdateTrafficFacility(TrafficFacilityInfo trafficFacilityinfo) {}

			@Override
			public void showCross(AMapNaviCross aMapNaviCross) {}

			@Override
			public void hideCross() {}

			@Override
			public void showLaneInfo(AMapLaneInfo[] laneInfoList, byte[] laneBackgroundInfo,
					byte[] laneRecommendedInfo) {}

			@Override
			public void hideLaneInfo() {}

			@Override
			public void onArriveDestination(NaviStaticInfo naviStaticInfo) {}

			@Override
			public void onArriveDestination(AMapNaviStaticInfo naviStaticInfo) {}

            @Override
            public void onArriveDestination() {}

			@Override
			public void onStartNavi(int type) {}

			@Override
			public void onEndEmulatorNavi() {}

			@Override
			public void onArrivedWayPoint(int wayID) {}

			@Override
			public void onInitNaviFailure() {}

			@Override
			public void OnUpdateTrafficFacility(AMapNaviTrafficFacilityInfo[] aMapNaviTrafficFacilityInfos) {}

			@Override
			public void onInitNaviSuccess() {}

			@Override
			public void onTrafficStatusUpdate() {}

			@Override
			public void notifyParallelRoad(int iparallelRoadStatus) {}

			@Override
			public void OnUpdateTrafficFacility(
					AMapNaviTrafficFacilityInfo aMapNaviTrafficFacilityInfo) {}

			@Override
			public void updateAimlessModeStatistics(AimLessModeStat aimLessModeStat) {}

			@Override
			public void updateAimlessModeCongestionInfo(
					AimLessModeCongestionInfo aimLessModeCongestionInfo) {}

			@Override
			public void onCalculateRouteSuccess() {
                // The listener is removed first because AMapNavi is a shared instance. Otherwise
                // later calculations, including the next strategy's, would also reach this round's
                // listener.
                AMapNavi.getInstance(LbsManager.getInstance().getContext()).removeAMapNaviListener(naviListener);
                cancelTimer();

                if (finished) {
                    return;
                }

                finished = true;

                // the path calculate success
                AMapNaviPath naviPath = AMapNavi.getInstance(LbsManager.getInstance().getContext()).getNaviPath();
                if (naviPath != null) {
                    AILog.d("AIQuery", "AMapRouteSearch calculate success = " + naviPath, LogLevel.RELEASE);
                    onResultFound((PagedQuery<RouteStrategy>) query, callback, naviPath, routeList);
                } else {
                    AILog.d("AIQuery", "AMapRouteSearch result is null");
                    onNoResult((PagedQuery<RouteStrategy>) query, callback, 32,
                            routeList);
                }
			}

			@Override
			public void onCalculateRouteFailure(int rCode) {
                // Same order as on success: unregister, stop the timer, then drop the call if
                // cancel or the timeout already settled the round. rCode is forwarded as the error
                // code.
                AMapNavi.getInstance(LbsManager.getInstance().getContext()).removeAMapNaviListener(naviListener);
                cancelTimer();
                if (finished) {
                    return;
                }
                finished = true;
                AILog.d("AIQuery", "AMapRouteSearch calculate fail, rCode=" + rCode, LogLevel.RELEASE);
                onNoResult((PagedQuery<RouteStrategy>) query, callback, rCode, routeList);
			}

			@Override
			public void onCalculateMultipleRoutesSuccess(int[] routeIds) {}
        };

        AMapNavi.getInstance(LbsManager.getInstance().getContext()).addAMapNaviListener(naviListener);

        // The timer starts before the calculation does. onTimeout ignores the list it receives and
        // uses routeList, so the null passed here does not lose earlier results.
        restartTimer(query,  callback, null);
        String carNum = ((RouteRequest)query).getCarNumber();
        AILog.d("AIQuery", "amap search: " + searchStrategy + ", carNum:" + carNum, LogLevel.RELEASE);
        // A plate is applied only when it is longer than two characters: the first character goes
        // as the province part and the rest as the number, so a 7-character plate splits 1 + 6.
        // Shorter or empty values leave the engine's plate setting untouched.
        if (!TextUtils.isEmpty(carNum) && carNum.length() > 2) {
            final String province = carNum.substring(0, 1);
            final String carNumber = carNum.substring(1);
            AMapNavi.getInstance(LbsManager.getInstance().getContext())
                    .setCarNumber(province, carNumber);
        }
        // Start and end are single-point lists, and no waypoints are given.
        AMapNavi.getInstance(LbsManager.getInstance().getContext())
                .calculateDriveRoute(startPoint, endPoint, null, searchStrategy);

        return this;
    }

    @Override
    public void cancel() {
        AILog.d("AIQuery", "AMapRouteSearch cancel");
        // Unregistering stops this listener from hearing about the pending calculation; the
        // engine's calculation itself is not stopped here.
        AMapNavi.getInstance(LbsManager.getInstance().getContext()).removeAMapNaviListener(naviListener);
        finished = true;
        cancelTimer();
    }

    // /////////////////////////////callbacks//////////////////////////////////

    @Override
    public void onTimeout(QueryOption query, ResultCallback callback,
            List<QueryResult> mergeBackResults) {
        AILog.d("AIQuery", "AMapRouteSearch timeout");
        AMapNavi.getInstance(LbsManager.getInstance().getContext())
                .removeAMapNaviListener(naviListener);
        // Settles the round so a late engine callback returns early, then treats the timeout as no
        // result with code 1000, possibly moving on to the next strategy.
        finished = true;
        onNoResult((PagedQuery<RouteStrategy>) query, callback, 1000,
                routeList);
    }

    private void onNoResult(PagedQuery<RouteStrategy> query, final ResultCallback callback,
            int errCode, List<QueryResult> mergeBack) {

        AILog.d("AIQuery", "AMapRouteSearch no result");
        // With strategies left, the failure is dropped and the next strategy runs. With none left,
        // earlier rounds in routeList are still reported as success: for strategies A then B,
        // where A succeeded and B failed, the callback gets the output of assemble rather than B's
        // rCode.
        if (!query.hasMore()) {
            AILog.d("AIQuery", "AMapRouteSearch no more query");
            if (routeList != null && routeList.size() != 0) {
                RouteResult mergedResult = assemble(routeList);
                if (null != mergedResult && mergedResult.getRouteCount() != 0) {
                    AILog.d("AIQuery", "AMapRouteSearch has merge back success");
                    callback.onSuccess(query, mergedResult);
                } else {
                    AILog.d("AIQuery", "AMapRouteSearch merge result is null back error");
                    callback.onFailure(query, errCode, "计算路径请求失败");
                }
            } else if (callback != null) {
                AILog.d("AIQuery", "AMapRouteSearch no result back error");
                callback.onFailure(query, errCode, "计算路径请求失败");
            }
        } else {
            AILog.d("AIQuery", "AMapRouteSearch got more query");
            startQuery(query, callback, routeList);
        }
    }

    private void onResultFound(PagedQuery<RouteStrategy> query, ResultCallback callback,
            AMapNaviPath path, List<QueryResult> mergeBack) {

        AILog.d("AIQuery", "AMapRerouteSearch has result");

        RouteInfo navigation = RouteConverter.toRouteInfo((RouteRequest) query, path);

        RouteResult ret = new RouteResult();
        ret.addRoute(navigation);

        // On the last strategy, if earlier rounds succeeded, this route joins them and all are
        // merged, with code 31 if merging leaves no routes. Otherwise this single route is sent as
        // is. Example with A then B both succeeding: A's round stores A and starts B, then B's
        // round sees no more, adds B and sends the merged A and B.
        if (!query.hasMore()) {

            AILog.d("AIQuery", "AMapRerouteSearch no more condition");
            if (callback != null) {
                if (routeList != null && routeList.size() != 0) {
                    routeList.add(ret);
                    RouteResult mergedResult = assemble(routeList);
                    if (null != mergedResult && mergedResult.getRouteCount() != 0) {
                        callback.onSuccess(query, mergedResult);
                    } else {
                        callback.onFailure(query, 31,
                                String.format("查询失败,%s", ""));
                    }
                } else {
                    callback.onSuccess(query, ret);
                }
            }

        } else {
            AILog.d("AIQuery", "AMapRerouteSearch has condition");
            if (routeList == null) {
                routeList = new ArrayList<QueryResult>();
                routeList.add(ret);
            } else {
                routeList.add(ret);
            }

            startQuery(query, callback, routeList);
        }
    }

}
