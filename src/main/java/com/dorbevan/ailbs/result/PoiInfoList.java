/*
 * Collects converted POIs for one or more keywords; addPois appends in order, and getCount gives
 * the running total that callers test against zero.
 */
package com.dorbevan.ailbs.result;

import com.dorbevan.ailbs.base.QueryResult;
import com.dorbevan.ailbs.bean.PoiInfo;

import java.util.ArrayList;
import java.util.List;

public class PoiInfoList extends QueryResult {
    List<PoiInfo> pois = new ArrayList<>();

    public List<PoiInfo> getPois() {
        return pois;
    }

    public void addPois(List<PoiInfo> addPois) {
        pois.addAll(addPois);
    }

    public int getCount() {
        return pois.size();
    }
}
