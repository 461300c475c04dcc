/*
 * Carries one route planning request: start and end points, the strategies to try, and a car
 * number. The setters for start, end and strategies return this so they can be chained. args()
 * gives the strategy array to the PagedQuery base class, and nextStrategy() steps through it.
 * toString() writes the fields out as JSON for logging.
 */
package com.dorbevan.ailbs.route.request;

import com.dorbevan.ailbs.base.PagedQuery;
import com.dorbevan.ailbs.bean.PoiInfo;
import com.dorbevan.ailbs.route.base.RouteStrategy;

import org.json.JSONException;
import org.json.JSONObject;

public class RouteRequest extends PagedQuery {
    private PoiInfo start, end;
    private RouteStrategy[] strategies;
    private String carNumber;

    /**
     * Returns the stored array itself, not a copy, so the base class pages over exactly what
     * setStrategies was given.
     */
    @Override
    public Object[] args() {
        return getStrategies();
    }

    public RouteRequest setStart(PoiInfo start) {
        this.start = start;
        return this;
    }

    public PoiInfo getStart() {
        return start;
    }

    public RouteRequest setEnd(PoiInfo end) {
        this.end = end;
        return this;
    }

    public PoiInfo getEnd() {
        return end;
    }

    public RouteRequest setStrategies(RouteStrategy[] strategies) {
        this.strategies = strategies;
        return this;
    }

    public RouteStrategy[] getStrategies() {
        return strategies;
    }

    /**
     * The strategy of the next search round: advances the index that hasMore checks, so each
     * round of a multi-strategy search plans the next strategy (null past the end).
     */
    public RouteStrategy nextStrategy() {
        // The cast holds only because args() supplies RouteStrategy values.
        return (RouteStrategy) nextItem();
    }

    public String getCarNumber() {
        return carNumber;
    }

    public void setCarNumber(String carNumber) {
        this.carNumber = carNumber;
    }

    @Override
    public String toString() {
        final JSONObject json = new JSONObject();
        // Only JSONException is caught; a null start or end throws NullPointerException out of
        // toString.
        try {
            json.put("start", start.toString());
            json.put("end", end.toString());
            json.put("strategy", strategies);
            json.put("carNumber", carNumber);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
