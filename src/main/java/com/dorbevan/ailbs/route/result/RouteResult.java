/*
 * Holds the routes found by one route query, kept in the order they were added.
 */
package com.dorbevan.ailbs.route.result;

import com.dorbevan.ailbs.base.QueryResult;
import com.dorbevan.ailbs.bean.RouteInfo;

import java.util.ArrayList;
import java.util.List;

public class RouteResult extends QueryResult {
    /**
     * Package-private; getRoutes returns this live list, so callers can change it directly.
     */
    List<RouteInfo> routes = new ArrayList<RouteInfo>();

    public List<RouteInfo> getRoutes() {
        return routes;
    }

    public void addRoute(RouteInfo routeInfo) {
        routes.add(routeInfo);
    }

    public int getRouteCount() {
        return routes.size();
    }
}
