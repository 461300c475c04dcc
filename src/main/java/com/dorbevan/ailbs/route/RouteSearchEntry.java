/*
 * Picks a route-search implementation for the query source and starts it, returning the running
 * search as a Cancelable. Navigation routes go through AMapNaviRouteSearch and driving routes
 * through AMapDriveRouteSearch. Each call builds a fresh searcher, so per-search state is never
 * shared between calls.
 */
package com.dorbevan.ailbs.route;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.aibase.common.logger.LogLevel;
import com.dorbevan.ailbs.base.Cancelable;
import com.dorbevan.ailbs.base.QuerySource;
import com.dorbevan.ailbs.base.callback.ResultCallback;
import com.dorbevan.ailbs.route.request.RouteRequest;
import com.dorbevan.ailbs.route.base.RouteResultAssembler;
import com.dorbevan.ailbs.route.amap.AMapNaviRouteSearch;
import com.dorbevan.ailbs.route.amap.AMapDriveRouteSearch;

public class RouteSearchEntry {

    /**
     * The class lock covers only creating the searcher and starting its query, and results arrive
     * later through callback. A source other than AMAP makes the factory throw
     * IllegalArgumentException.
     */
    public static synchronized Cancelable searchNaviRoute(RouteRequest query, ResultCallback callback, QuerySource source) {
        AILog.d("RouteSearchQuery", "start route search query", LogLevel.RELEASE);
        RouteResultAssembler rsq = createNaviSearch(source);
        if (rsq != null) {
            return rsq.startQuery(query, callback, null);
        }
        return null;
    }

    public static synchronized Cancelable searchDriveRoute(RouteRequest query, ResultCallback callback, QuerySource source) {
        RouteResultAssembler rsq = createDriveSearch(source);
        if (rsq != null) {
            return rsq.startQuery(query, callback, null);
        }
        return null;
    }

    private static RouteResultAssembler createNaviSearch(QuerySource source) {
        if (QuerySource.AMAP == source) {
            return new AMapNaviRouteSearch();
        } else {
            throw new IllegalArgumentException("illegal query source");
        }
    }
    
    private static RouteResultAssembler createDriveSearch(QuerySource source) {
        if (QuerySource.AMAP == source) {
            return new AMapDriveRouteSearch();
        } else {
            throw new IllegalArgumentException("illegal query source");
        }
    }
}
