/*
 * Extends RouteInfo, built from an existing one, with a counter starting at zero that
 * addSpeakRouteTimes raises.
 */
package com.dorbevan.carrobot.model;

import com.dorbevan.ailbs.bean.RouteInfo;

public class MapRouteInfo extends RouteInfo {
    int speakRouteTimes = 0;

    public MapRouteInfo(RouteInfo routeInfo) {
        super(routeInfo);
    }

    public void addSpeakRouteTimes() {
        speakRouteTimes++;
    }

    public int getSpeakTimes() {
        return speakRouteTimes;
    }
}
