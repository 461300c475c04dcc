/*
 * Plans a driving route with the AMap RouteSearch service, running one query per strategy the
 * RouteRequest still holds and merging the results. startQuery takes the next strategy, starts the
 * inherited timer and sends an asynchronous drive query. The listener, onTimeout or cancel then
 * settles that round through the inherited finished flag. onResultFound and onNoResult either call
 * startQuery again with the growing merge list, or, once hasMore is false, pass the list to
 * assemble and report to the callback. Every round reuses this instance, so finished is reset at
 * each start.
 */
package com.dorbevan.ailbs.route.amap;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.BusRouteResult;
import com.amap.api.services.route.DrivePath;
import com.amap.api.services.route.DriveRouteResult;
import com.amap.api.services.route.DriveStep;
import com.amap.api.services.route.RideRouteResult;
import com.amap.api.services.route.RouteSearch;
import com.amap.api.services.route.WalkRouteResult;
import com.dorbevan.aibase.common.AILog;
import com.dorbevan.aibase.common.logger.LogLevel;
import com.dorbevan.ailbs.LbsManager;
import com.dorbevan.ailbs.base.Cancelable;
import com.dorbevan.ailbs.base.PagedQuery;
import com.dorbevan.ailbs.base.QueryOption;
import com.dorbevan.ailbs.base.QueryResult;
import com.dorbevan.ailbs.base.callback.ResultCallback;
import com.dorbevan.ailbs.bean.GeoPoint;
import com.dorbevan.ailbs.bean.RouteInfo;
import com.dorbevan.ailbs.bean.RouteInfo.RouteStep;
import com.dorbevan.ailbs.route.request.RouteRequest;
import com.dorbevan.ailbs.route.base.RouteResultAssembler;
import com.dorbevan.ailbs.route.base.RouteStrategy;
import com.dorbevan.ailbs.route.result.RouteResult;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AMapDriveRouteSearch extends RouteResultAssembler {

    @Override
    public Cancelable startQuery(final QueryOption query, final ResultCallback callback, final List<QueryResult> mergeBackResults) {

        // The listener and onTimeout both set this flag, and whichever runs first wins; a later
        // arrival sees it set and returns.
        finished = false;

        LatLonPoint startPoint;
        LatLonPoint endPoint;
        startPoint = new LatLonPoint(((RouteRequest) query).getStart().getLatitude(), ((RouteRequest) query).getStart().getLongitude());
        endPoint = new LatLonPoint(((RouteRequest) query).getEnd().getLatitude(), ((RouteRequest) query).getEnd().getLongitude());

        // 发起路径规划
        final RouteStrategy strategy = ((RouteRequest) query).nextStrategy();
        // nextStrategy advances the request, so each startQuery call uses up one strategy, and
        // hasMore later decides whether another round follows.
        final int searchStrategy = RouteStrategy.StrategyCodesAlt.getCode(strategy);

        AILog.d("AIQuery", "AMapRerouteSearch, Strategy:" + strategy + ":(" + RouteStrategy.getRouteSearchStrategyDescrption(strategy)
                + ")  , from:" + startPoint.toString() + ", to:" + endPoint.toString(), LogLevel.RELEASE);

        // Only the from/to pair and the strategy code shape this query; no waypoints or avoid
        // areas are passed.
        final RouteSearch.DriveRouteQuery searchQuery = new RouteSearch.DriveRouteQuery(
                new RouteSearch.FromAndTo(startPoint, endPoint), searchStrategy, null, null, "");

        RouteSearch search = new RouteSearch(LbsManager.getInstance().getContext());
        search.setRouteSearchListener(new RouteSearch.OnRouteSearchListener() {

            @Override
            public void onDriveRouteSearched(DriveRouteResult result, int err) {

                AILog.d("AIQuery", "onDriveRouteSearched : " + result);

                // Stopping the timer before the finished check means no timeout can fire for this
                // round once any answer arrives, even one that is then ignored.
                cancelTimer();

                // 如果超时，则已经通知外部查询结束，就无需继续回调
                if (finished) {
                    return;
                }

                finished = true;

                // A null result is reported with code 32, and any code other than 1000 is passed
                // through as is. A 1000 with no paths also counts as no result and keeps 1000 as
                // its code.
                if (result == null) {
                    AILog.d("AIQuery", "Error, err NULL", LogLevel.RELEASE);
                    onNoResult((PagedQuery<RouteStrategy>) query, callback,
                            32, mergeBackResults);
                } else if (err != 1000) {
                    AILog.d("AIQuery", "Error, err:" + err, LogLevel.RELEASE);
                    onNoResult((PagedQuery<RouteStrategy>) query, callback,
                            err, mergeBackResults);
                } else if (err == 1000) {
                    List<DrivePath> routeLines = result.getPaths();
                    if (routeLines == null || routeLines.size() == 0) {
                        AILog.d("AIQuery", "Error, routLines empty :" + routeLines, LogLevel.RELEASE);
                        onNoResult((PagedQuery<RouteStrategy>) query, callback,
                                err, mergeBackResults);
                        return;
                    }
                    AILog.d("AIQuery", "strategy:" + String.valueOf(strategy) + " ,Success size:" + routeLines.size(), LogLevel.RELEASE);

                    onResultFound((PagedQuery<RouteStrategy>) query, callback, result, mergeBackResults);
                }
            }

            @Override
            public void onWalkRouteSearched(WalkRouteResult result, int err) {
            }

            @Override
            public void onRideRouteSearched(RideRouteResult result, int err) {
            }

            @Override
            public void onBusRouteSearched(BusRouteResult result, int err) {
            }
        });

        restartTimer(query, callback, mergeBackResults);
        search.calculateDriveRouteAsyn(searchQuery);

        // Returns this instance, which later rounds reuse, so cancelling it affects whichever
        // round is running.
        return this;
    }

    @Override
    public void cancel() {
        // Setting finished makes the listener drop any answer still in flight; the AMap request
        // itself is not stopped here.
        finished = true;
        cancelTimer();
    }

    // /////////////////////////////callbacks//////////////////////////////////

    @Override
    public void onTimeout(QueryOption query, ResultCallback callback,
            List<QueryResult> mergeBackResults) {
        // Settles the round so a late listener call returns early, then treats the timeout as no
        // result with code 1000, which may still move on to the next strategy.
        finished = true;
        onNoResult((PagedQuery<RouteStrategy>) query, callback,
                1000, mergeBackResults);
    }

    private void onNoResult(PagedQuery<RouteStrategy> query,
            final ResultCallback callback, int errCode,
            List<QueryResult> mergeBack) {

        AILog.d("AIQuery", "amap route search no result");

        // With strategies left, the failure is skipped and the next strategy runs with the same
        // merge list. With none left, earlier successes are still reported: for strategies A then
        // B, where A found a route and B timed out, the list holds A's result and assemble turns
        // it into a success.
        if (!query.hasMore()) {

            AILog.d("AIQuery", "amap route search no more query");

            if (mergeBack != null
                    && mergeBack.size() != 0) {

                RouteResult mergedResult = assemble(mergeBack);
                if (null != mergedResult
                        && mergedResult.getRouteCount() != 0) {
                    AILog.d("AIQuery", "amap route search has merge back success");
                    callback.onSuccess(query, mergedResult);
                } else {
                    AILog.d("AIQuery", "amap route search merge result is null back error");
                    callback.onFailure(query, errCode,
                            "计算路径请求失败");
                }
            } else if (callback != null) {
                AILog.d("AIQuery", "amap route search no result back error");
                callback.onFailure(query, errCode,
                        "计算路径请求失败");
            }
        } else {
            AILog.d("AIQuery", "got more query");
            startQuery(query, callback, mergeBack);
        }
    }

    private void onResultFound(final PagedQuery<RouteStrategy> query, ResultCallback callback,
            DriveRouteResult result, List<QueryResult> mergeBack) {

        AILog.d("AIQuery", "AMapRerouteSearch has result");

        // Only the first path of each answer is kept, so each strategy contributes one route.
        DrivePath path = result.getPaths().get(0);
        RouteInfo navigation = buildRouteInfo((RouteRequest) query, path);

        RouteResult ret = new RouteResult();
        ret.addRoute(navigation);

        // Example with strategies A then B: A's round finds a route and hasMore is true, so a new
        // list [A] is created and B starts. B's round finds a route, hasMore is false, the list
        // becomes [A, B] and the merged result is sent. A single-strategy request has a null list
        // here and gets its one route directly.
        if (!query.hasMore()) {
            if (callback != null) {
                if (mergeBack != null) {
                    mergeBack.add(ret);
                    RouteResult mergedResult = assemble(mergeBack);
                    if (null != mergedResult && mergedResult.getRouteCount() != 0) {
                        callback.onSuccess(query, mergedResult);
                    } else {
                        // Code 32 is used when assembling leaves no routes.
                        callback.onFailure(query, 32,
                                "计算路径请求失败");
                    }
                } else {
                    callback.onSuccess(query, ret);
                }
            }

        } else {

            if (mergeBack == null) {
                mergeBack = new ArrayList<QueryResult>();
                mergeBack.add(ret);
            } else {
                mergeBack.add(ret);
            }

            startQuery(query, callback, mergeBack);
        }
    }

    /**
     * Copies start, end, current strategy, distance, duration and tolls into the RouteInfo,
     * truncating each to int. Each step's polyline becomes GeoPoints, built with longitude before
     * latitude, and the road name becomes the step instruction. With null steps, no step list is
     * set.
     */
    private RouteInfo buildRouteInfo(RouteRequest query, DrivePath path) {

        RouteInfo navigation = new RouteInfo();
        navigation.setStartPoiInfo(query.getStart());
        navigation.setEndPoiInfo(query.getEnd());
        navigation.setStrategy((RouteStrategy) query.getCurrent());
        navigation.setAllLength((int) path.getDistance());
        navigation.setAllTime((int) path.getDuration());
        navigation.setTollCost((int) path.getTolls());

        List<DriveStep> steps = path.getSteps();
        if (null != steps) {
            List<RouteStep> routeSteps = new ArrayList<RouteInfo.RouteStep>();
            Iterator<DriveStep> stepIt = steps.iterator();
            while (stepIt.hasNext()) {
                DriveStep fromStep = stepIt.next();
                List<LatLonPoint> points = fromStep.getPolyline();
                List<GeoPoint> gpoints = new ArrayList<GeoPoint>();
                Iterator<LatLonPoint> pointIt = points.iterator();
                while (pointIt.hasNext()) {
                    LatLonPoint apoint = pointIt.next();
                    gpoints.add(new GeoPoint(apoint.getLongitude(), apoint.getLatitude()));
                }

                RouteStep toStep = new RouteStep();
                toStep.addPoints(gpoints);
                toStep.setInstruction(fromStep.getRoad());
                toStep.setDistance((int) fromStep.getDistance());

                routeSteps.add(toStep);
            }

            navigation.setRouteSteps(routeSteps);
        }

        return navigation;
    }

}
