/*
 * Holds a search around a point: "|"-separated keywords taken one at a time through PagedQuery, a
 * GeoPoint location, a radius, and paging fixed at page 0 with 10 items. The city used to narrow
 * the search comes from the location. toString renders every field as JSON, with "null" for a
 * missing keyword or location.
 */
package com.dorbevan.ailbs.query2;

import android.text.TextUtils;

import com.dorbevan.ailbs.base.PagedQuery;
import com.dorbevan.ailbs.bean.GeoPoint;

import org.json.JSONException;
import org.json.JSONObject;

public class NearbyQuery extends PagedQuery<String> {

    private String keyword = null;
    private GeoPoint location = null;
    /**
     * Default radius with no setter, so every nearby search uses 50000.
     */
    private int radius = 50000;
    private int pageNum = 0;
    private int pageCapacity = 10;

    @Override
    public String[] args() {
        return splitKeyword();
    }

    public NearbyQuery setKeyword(String keyword) {
        this.keyword = keyword;
        return this;
    }

    public NearbyQuery setLocation(GeoPoint location) {
        this.location = location;
        return this;
    }

    public String getKeyword() {
        return keyword;
    }

    public GeoPoint getLocation() {
        return location;
    }

    public int getRadius() {
        return radius;
    }

    public int getPageNum() {
        return pageNum;
    }

    public int getPageCapacity() {
        return pageCapacity;
    }

    @Override
    public String getCity() {
        // Requires the location to be set, since the city name is read from it.
        return location.getCityName();
    }

    @Override
    public String toString() {
        JSONObject object = new JSONObject();
        try {
            if (TextUtils.isEmpty(keyword)) {
                object.put("keyword", "null");
            } else {
                object.put("keyword", keyword);
            }
            if (location == null) {
                object.put("location", "null");
            } else {
                object.put("location", location.toString());
            }
            object.put("radius", radius);
            object.put("pagenum", pageNum);
            object.put("pagecapacity", pageCapacity);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return object.toString();
    }

    /**
     * 关键词分隔符"|"
     */
    public String[] splitKeyword() {
        // Same "|" splitting as KeywordQuery: "a|b" gives two keywords, searched in order.
        return getKeyword().split("\\|");
    }
}
