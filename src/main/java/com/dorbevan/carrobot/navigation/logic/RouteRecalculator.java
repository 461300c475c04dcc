/*
 * Requests a new drive route from the car's current position to a destination, then tells the
 * voice layer whether a better route was found. recalculateRoute replaces the start point with the
 * live car position from the last NaviInfo given to setNaviInfo, sets the busy flag and starts an
 * asynchronous search. RecalculateListener clears the flag and compares the first route's total
 * time with the time left on the current path. cancel drops the pending search and also forgets
 * the NaviInfo, so setNaviInfo must be called again before the position replacement and time
 * comparison can take effect.
 */
package com.dorbevan.carrobot.navigation.logic;

import android.content.Context;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.aibase.common.logger.LogLevel;
import com.dorbevan.ailbs.base.Cancelable;
import com.dorbevan.ailbs.base.QueryOption;
import com.dorbevan.ailbs.base.QueryResult;
import com.dorbevan.ailbs.base.callback.ResultCallback;
import com.dorbevan.ailbs.bean.GeoPoint;
import com.dorbevan.ailbs.bean.PoiInfo;
import com.dorbevan.ailbs.bean.RouteInfo;
import com.dorbevan.ailbs.navi.bean.NaviInfo;
import com.dorbevan.ailbs.route.RouteSearchEntry;
import com.dorbevan.ailbs.route.request.RouteRequest;
import com.dorbevan.ailbs.route.base.RouteStrategy;
import com.dorbevan.ailbs.route.result.RouteResult;
import com.dorbevan.carrobot.LauncherApplication;
import com.dorbevan.carrobot.MapEnv;
import com.dorbevan.carrobot.countly.CountlyTracker;
import com.dorbevan.carrobot.countly.EventNameMapper;
import com.dorbevan.carrobot.sds.SdsBrain;

import java.util.List;

public class RouteRecalculator {
    /**
     * Handle of the last search started. It is not cleared when the search completes, so cancel
     * still resets state after a result has arrived.
     */
    private Cancelable routeSearch;
    /**
     * True from the moment a search starts until the listener reports success or failure, or
     * cancel runs.
     */
    private boolean recalculating = false;
    /**
     * Kept so the listener can check the strategy and name it in the spoken result.
     */
    private RouteStrategy strategy;
    private MapEnv.MapSource mapSource;
    /**
     * Latest navigation snapshot, which supplies the car position, road name and remaining path
     * time; null until set and after cancel.
     */
    private NaviInfo naviInfo;

    public void setNaviInfo(NaviInfo naviInfo) {
        this.naviInfo = naviInfo;
    }

    public void recalculateRoute(Context context, PoiInfo startPoi, PoiInfo endPoi, RouteStrategy strategy) {

        // The analytics event is reported for every call, even when the search never returns.
        CountlyTracker.reportEvent(EventNameMapper.buildEvent("Navi", "reCalculateRoute"));
        this.strategy = strategy;
        mapSource = MapEnv.getMapSource(context);
        AILog.d("RecalculateSearch", "strat Amap ReCalculateRouteSearch strategy:" + strategy + ":("
                + RouteStrategy.getRouteSearchStrategyDescrption(strategy) + ")", LogLevel.RELEASE);
        AILog.d("RecalculateSearch", "startPoi: " + startPoi);
        if (naviInfo != null) {
            if (startPoi != null) {
                GeoPoint coord = naviInfo.getCarCoord();
                if (coord != null) {
                    double latitude = coord.getLatitude();
                    double longitude = coord.getLongitude();
                    // A zero in either coordinate counts as missing, so (0, 116.4) keeps the
                    // caller's position. The road name below is copied whenever a coordinate
                    // object exists.
                    if (latitude != 0 && longitude != 0) {
                        startPoi.setLatitude(latitude);
                        startPoi.setLongitude(longitude);
                    }
                    startPoi.setAddress(naviInfo.getCurRoadName());
                }
            }
        }

        AILog.d("RecalculateSearch", "converted startPoi: " + startPoi);

        // Set before the search starts, so a callback that arrives during searchDriveRoute still
        // clears it last.
        recalculating = true;
        // Exactly one strategy is requested, and the search provider comes from the application
        // context rather than the context argument.
        routeSearch = RouteSearchEntry.searchDriveRoute(
                new RouteRequest().setStart(startPoi).setEnd(endPoi)
                        .setStrategies(new RouteStrategy[]{strategy}),
                new RecalculateListener(),
                MapEnv.getSearchProvider(LauncherApplication.getAppContext()));

    }

    /**
     * Does nothing if no search has ever started; otherwise it also clears naviInfo and the busy
     * flag.
     */
    public void cancel() {
        if (routeSearch != null) {
            routeSearch.cancel();
            routeSearch = null;
            naviInfo = null;
            recalculating = false;
            AILog.d("RecalculateSearch", "cancel");
        }
    }

    public boolean isRecalculating() {
        return recalculating;
    }

    /**
     * Runs on whatever thread the search library calls back on and writes the outer fields
     * directly.
     */
    private class RecalculateListener implements ResultCallback {

        @Override
        public void onSuccess(QueryOption queryOption, QueryResult queryResult) {
            recalculating = false;
            List<RouteInfo> routes = ((RouteResult)queryResult).getRoutes();
            AILog.d("RecalculateSearch", "RecalculateRouteListenerImpl Complete " + routes, LogLevel.RELEASE);
            // Only the first returned route is compared.
            RouteInfo mRoute = routes.get(0);
            int searchlength = mRoute.getAllLength();
            int searchtime = mRoute.getAllTime();

            // Without naviInfo both values are 0, so only the no-expressway strategy can produce a
            // positive result.
            int currentDirectDistance = naviInfo != null ? naviInfo.getPathRetainDistance() : 0;
            int currentTime = naviInfo != null ? naviInfo.getPathRetainTime() : 0;
            boolean isNoExpressway = isNoExpresswayStrategy();
            AILog.d("RecalculateSearch", "isNoExpressway:" + isNoExpressway + " ,searchlength:" + searchlength
                    + " ,searchtime: " + searchtime + " ,current retainDistance:" + currentDirectDistance
                    + " ,current retainTime: " + currentTime, LogLevel.RELEASE);
            // The new route must beat the remaining time by more than 2*60 = 120 units of
            // getAllTime. With currentTime 1500, a searchtime of 1370 gives 1490 < 1500 and is
            // reported as better, while 1380 gives 1500 and is not. The no-expressway strategy is
            // always reported as found.
            if ((currentTime != 0 && (searchtime + 2 * 60 < currentTime)) || isNoExpressway) {
                SdsBrain.getInstance().sendRecalculateResult(true, describeFoundRoute());
            } else {
                SdsBrain.getInstance().sendRecalculateResult(false, getNoBetterRouteText());
            }
        }

        @Override
        public void onFailure(QueryOption queryOption, int code, String errMsg) {
            AILog.e("RecalculateSearch", "RecalculateRouteListenerImpl error ", LogLevel.RELEASE);
            recalculating = false;
            SdsBrain.getInstance().sendRecalculateResult(false, getNoBetterRouteText());
        }
    }

    private boolean isNoExpresswayStrategy() {
        return strategy == RouteStrategy.AvoidCongestionAndNoExpressways;
    }

    private String describeFoundRoute() {
        // The spoken text embeds the strategy's description.
        return "为您找到" + RouteStrategy.getRouteSearchStrategyDescrption(strategy) + "路线";
    }

    private String getNoBetterRouteText() {
        return "没有找到更优路线";
    }

}
