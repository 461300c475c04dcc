/*
 * Holds a mutable route-planning request: start, end, optional waypoints, strategy, activity,
 * simulator flag, car number and per-word timing. Most setters return this so that calls can be
 * chained. AMapRoutePlanner reads the start, end, strategy, car number and timing from it.
 */
package com.dorbevan.ailbs.navi.request;

import android.app.Activity;

import com.dorbevan.ailbs.base.QueryOption;
import com.dorbevan.ailbs.bean.PoiInfo;
import com.dorbevan.ailbs.route.base.RouteStrategy;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RoutePlanRequest extends QueryOption {

    private Activity activity;
    private RouteStrategy strategy;
    private PoiInfo start;// 起点
    /**
     * Starts empty, and addPoi appends to it; getPois returns this same list, so changes through
     * it change the request.
     */
    private List<PoiInfo> pois = new ArrayList<>();// 途径点
    private PoiInfo end;// 终点
    private boolean simulatorNavi = false;
    private String carNumber;// 车牌号
    /**
     * -1 means unset; the planner only applies values greater than zero.
     */
    private int timeForOneWord = -1;

    public String getCarNumber() {
        return carNumber;
    }

    public RoutePlanRequest setCarNumber(String carNumber) {
        this.carNumber = carNumber;
        return this;
    }

    public RoutePlanRequest() {
    }

    public RoutePlanRequest setActivity(Activity activity) {
        this.activity = activity;
        return this;
    }


    public int getTimeForOneWord() {
        return timeForOneWord;
    }

    public Activity getActivity() {
        return activity;
    }


    public RoutePlanRequest setStart(PoiInfo start) {
        this.start = start;
        return this;
    }

    public PoiInfo getStart() {
        return start;
    }

    public List<PoiInfo> getPois() {
        return pois;
    }


    /**
     * Duplicates and null entries are appended as given; nothing is checked.
     */
    public void addPoi(PoiInfo pi) {

        pois.add(pi);
    }

    public RoutePlanRequest setEnd(PoiInfo end) {
        this.end = end;
        return this;
    }

    public PoiInfo getEnd() {
        return end;
    }

    public RoutePlanRequest setSimulatorNavi(boolean simulatorNavi) {
        this.simulatorNavi = simulatorNavi;
        return this;
    }

    public boolean isSimulatorNavi() {
        return simulatorNavi;
    }

    public RoutePlanRequest setStrategy(RouteStrategy strategy) {
        this.strategy = strategy;
        return this;
    }

    public RouteStrategy getStrategy() {
        return strategy;
    }

    /**
     * Builds a JSON string from the start, end, strategy and car number. A null start or end
     * throws NullPointerException, which the catch does not handle. A null strategy or car number
     * leaves that key out, because JSONObject.put with a null value removes the key.
     */
    @Override
    public String toString() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("start", getStart().toString());
            jsonObject.put("end", getEnd().toString());
            jsonObject.put("strategy", getStrategy());
            jsonObject.put("carNumber", carNumber);
        } catch (JSONException e) {

        }
        // If a JSONException is thrown, the keys put before it are kept and that partial object is
        // returned.
        return jsonObject.toString();
    }
}
