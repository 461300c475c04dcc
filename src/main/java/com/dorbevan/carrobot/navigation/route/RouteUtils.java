/*
 * Helpers for choosing among route alternatives and summing up a route in words. filterRoutes
 * removes repeated routes, lets routes of the user's preferred strategy replace an equal earlier
 * entry, then sorts the rest by travel time and then length. topRoadNames picks the roads with the
 * longest steps, at most one per name, and joins their names in driving order.
 */
package com.dorbevan.carrobot.navigation.route;

import android.content.Context;
import android.text.TextUtils;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.aibase.common.logger.LogLevel;
import com.dorbevan.ailbs.bean.RouteInfo;
import com.dorbevan.ailbs.route.base.RouteStrategy;
import com.dorbevan.carrobot.model.MapRouteInfo;
import com.dorbevan.util.PrefHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class RouteUtils {
    private static RouteUtils instance;

    /**
     * Synchronized, so only one instance is ever created even when first called from several
     * threads.
     */
    public static synchronized RouteUtils getInstance() {
        if (instance == null) {
            instance = new RouteUtils();
        }
        return instance;
    }

    private RouteUtils() {
    }

    /* 去除重复线路，并按时间和距离排序 */
    public List<MapRouteInfo> filterRoutes(Context context, List<MapRouteInfo> routes) {
        AILog.d("RouteUtils", "all route : " + routes, LogLevel.RELEASE);
        List<MapRouteInfo> finalRoutes;
        // An empty or single-route list is returned as the same list object, unsorted.
        if (routes.size() <= 1) {
            AILog.d("RouteUtils", "only one route " + routes);
            return routes;
        }
        boolean nextEnable = PrefHelper.hasUsedAvoidCongestionStrategy(context);
        finalRoutes = new ArrayList();
        for (MapRouteInfo routeInfo : routes) {
            RouteStrategy strategy = routeInfo.getStrategy();
            // A route of the preferred strategy (congestion-avoiding if the user has used it,
            // otherwise default) replaces any equal entry and moves to the end; other routes are
            // added only if no equal route is already present. Equality comes from
            // MapRouteInfo.equals.
            if (nextEnable) {
                if (strategy == RouteStrategy.AvoidCongestionAndFast) {
                    if (finalRoutes.contains(routeInfo)) {
                        finalRoutes.remove(routeInfo);
                    }
                    finalRoutes.add(routeInfo);
                }
            } else if (strategy == RouteStrategy.DrivingDefault) {
                if (finalRoutes.contains(routeInfo)) {
                    finalRoutes.remove(routeInfo);
                }
                finalRoutes.add(routeInfo);
            }
            if (!finalRoutes.contains(routeInfo)) {
                finalRoutes.add(routeInfo);
            }
        }
        // The sort is stable, so routes that tie on both time and length keep the order built
        // above.
        Collections.sort(finalRoutes, this.routeComparator);
        AILog.d("RouteUtils", "final route list: " + finalRoutes, LogLevel.RELEASE);
        return finalRoutes;
    }

    /**
     * Sorts by total time ascending, then by total length ascending. For example, two 600 s routes
     * of 5000 and 4800 put the 4800 one first, and only full ties compare as 0.
     */
    private final Comparator<MapRouteInfo> routeComparator = new Comparator<MapRouteInfo>() {
        public int compare(MapRouteInfo lhs, MapRouteInfo rhs) {
            boolean greater = true;
            boolean equal = false;
            int lhsLength = lhs.getAllLength();
            int rhsLength = rhs.getAllLength();
            int lhsTime = lhs.getAllTime();
            int rhsTime = rhs.getAllTime();
            if (lhsTime < rhsTime) {
                greater = false;
            } else if (lhsTime > rhsTime) {
                greater = true;
            } else {
                if (lhsLength < rhsLength) {
                    greater = false;
                } else if (lhsLength > rhsLength) {
                    greater = true;
                } else {
                    greater = false;
                    equal = true;
                }
            }
            if (greater) {
                return 1;
            }
            if (equal) {
                return 0;
            }
            return -1;
        }
    };

    /**
     * Orders steps longest-first, so topRoadNames looks at the longest stretches before the
     * shorter ones.
     */
    private final Comparator<RouteStep> distanceComparator = new Comparator<RouteStep>() {
        public int compare(RouteStep lhs, RouteStep rhs) {
            int lv = lhs.distance;
            int rv = rhs.distance;
            if (lv > rv) {
                return -1;
            }
            return lv < rv ? 1 : 0;
        }
    };

    /**
     * Puts steps back in route order using the position recorded when they were collected.
     */
    private final Comparator<RouteStep> indexComparator = new Comparator<RouteStep>() {
        public int compare(RouteStep lhs, RouteStep rhs) {
            int lv = lhs.index;
            int rv = rhs.index;
            if (lv > rv) {
                return 1;
            }
            return lv < rv ? -1 : 0;
        }
    };

    /**
     * Example with n = 2 and steps A 300, B 1200, A 900, C 50: longest-first gives B, A(900),
     * A(300), C. B and A(900) are picked, and route order joins them as "B、A、". Each name appears
     * once, using its longest step, and the result ends with a trailing separator.
     */
    public String topRoadNames(RouteInfo rInfo, int n) {
        StringBuffer buffer = new StringBuffer();
        List<RouteStep> guideBeanLists = new ArrayList();
        int index = 0;
        for (RouteInfo.RouteStep routeStep : rInfo.getRouteSteps()) {
            AILog.d("maptrix", "name=" + routeStep.getInstruction() + ",dist=" + routeStep.getDistance());
            guideBeanLists.add(new RouteStep(routeStep.getInstruction(), routeStep.getDistance(), index));
            index++;
        }
        AILog.d("RouteUtils", "guideBeanLists: " + guideBeanLists);
        Collections.sort(guideBeanLists, this.distanceComparator);
        int counter = 0;
        // HashMap rejects a negative initial capacity, so n must not be negative; with n = 0,
        // nothing is picked and the result is empty.
        Map<String, RouteStep> stepMaps = new HashMap(n);
        for (RouteStep entry : guideBeanLists) {
            if (!(entry == null || entry.name == null)) {
                String name = entry.name;
                if (!TextUtils.isEmpty(name)) {
                    // The limit is checked only when a named step comes up, so steps with null or
                    // empty names never count toward n.
                    if (counter >= n) {
                        break;
                    } else if (!stepMaps.containsKey(name)) {
                        counter++;
                        stepMaps.put(name, entry);
                    }
                }
            }
        }
        // The picks come out of the HashMap in no set order, which is why they are sorted by index
        // next.
        List<RouteStep> nlists = new ArrayList(stepMaps.values());
        AILog.d("RouteUtils", "topNlists:" + nlists);
        Collections.sort(nlists, this.indexComparator);
        for (RouteStep step : nlists) {
            buffer.append(step.name).append("、");
        }
        AILog.d("RouteUtils", "top " + n + " road: [" + buffer + "]");
        return buffer.toString();
    }

    public JSONArray toJsonArray(List<String> names) {
        JSONArray jsonArray = new JSONArray();
        for (String name : names) {
            jsonArray.put(name);
        }
        return jsonArray;
    }

    class RouteStep {
        int distance;
        int index;
        String name;

        public RouteStep(String name, int distance, int index) {
            this.name = name;
            this.distance = distance;
            this.index = index;
        }

        public String toString() {
            return this.index + "->" + this.name;
        }
    }
}
