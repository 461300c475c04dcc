/*
 * Describes a place with a name from BaseInfo, an owned GeoPoint holding its coordinates and city
 * name, an address, a distance and an optional processed name. Coordinate and city setters create
 * a GeoPoint when the point is null. When the point is null, the coordinate getters return 0 and
 * the city getter returns null. toJson and fromJson use the same flat JSON keys, which must stay
 * in step. Unlike BaseInfo, equality depends only on latitude and longitude.
 */
package com.dorbevan.ailbs.bean;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class PoiInfo extends BaseInfo {

    private static final long serialVersionUID = 7833716413202366273L;
    private GeoPoint point;
    private String address;
    private long distance;

    private String processedName;

    public static final String SPLIT = "_";

    public PoiInfo() {
        this.point = new GeoPoint();
    }

    public PoiInfo(double lat, double lont, String name) {
        // Arguments arrive latitude first, but GeoPoint takes longitude first, hence the swapped
        // order.
        this.point = new GeoPoint(lont, lat);
        this.setName(name);
    }
    
    public PoiInfo(PoiInfo info) {
    	// Builds a new GeoPoint so the copy does not share its point with info; reading info's
    	// city name can trigger the lazy lookup on the source.
    	this.point = new GeoPoint(info.getLongitude(), info.getLatitude(), info.getCityName());
    	this.address = info.address;
    	this.distance = info.distance;
    	this.processedName = info.processedName;
    	this.setName(info.getName());
    }


    public double getLatitude() {
        return point == null ? 0 : point.getLatitude();
    }

    public void setLatitude(double latitude) {
        if (point == null) point = new GeoPoint();
        point.setLatitude(latitude);
    }

    public double getLongitude() {
    	return point == null ? 0 : point.getLongitude();
    }

    public void setLongitude(double longitude) {
    	if (point == null) point = new GeoPoint();
    	point.setLongitude(longitude);
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public long getDistance() {
        return distance;
    }

    public void setDistance(long distance) {
        this.distance = distance;
    }

    public void setProcessedName(String name) {
        this.processedName = name;
    }

    public String getProcessedName() {
        return processedName;
    }
    
    public String getCityName() {
		return point == null ? null : point.getCityName();
	}

	public void setCityName(String cityName) {
		if (point == null) point = new GeoPoint();
		point.setCityName(cityName);
	}

	public GeoPoint getPoint() {
		return point;
	}

	@Override
    public JSONObject toJson() throws JSONException {
        JSONObject jo = new JSONObject();
        jo.put("name", getName());
        // TextUtils.equals treats two nulls as equal, so name_norm is written only when the
        // processed name differs from the name.
        if (!TextUtils.equals(getName(), getProcessedName())) {
            jo.put("name_norm", getProcessedName());
        }
        jo.put("latitude", getLatitude());
        jo.put("longitude", getLongitude());
        jo.put("address", address);
        jo.put("distance", distance);
        // getCityName can trigger the lazy city lookup; the key is left out when no city is known.
        if (!TextUtils.isEmpty(getCityName())) {
            jo.put("cityname", getCityName());
        }
        return jo;
    }

    @Override
    public void fromJson(String data) throws JSONException {
        JSONObject jo = new JSONObject(data);
        // For missing keys optString gives an empty string, optDouble gives NaN and optLong gives
        // 0. An empty cityname is stored as is, so the point's lazy city lookup no longer runs.
        setName(jo.optString("name"));
        setProcessedName(jo.optString("name_norm"));
        setLatitude(jo.optDouble("latitude"));
        setLongitude(jo.optDouble("longitude"));
        setAddress(jo.optString("address"));
        setDistance(jo.optLong("distance"));
        setCityName(jo.optString("cityname"));
    }

    /**
     * 重载equals方法，移除name的比较，只比较经纬度
     */
    @Override
    public boolean equals(Object o) {
        boolean flag = this == o;
        if (!flag && o != null && o instanceof PoiInfo) {
            PoiInfo info = (PoiInfo) o;
            // Exact double comparison; a PoiInfo whose point is null compares as latitude 0 and
            // longitude 0.
            flag = this.getLatitude() == info.getLatitude() && this.getLongitude() == info.getLongitude();
        }
        return flag;
    }

    @Override
    public String toString() {
        return "[cityName=" + getCityName() + " ,name=" + getName() + (processedName == null ? "" : (" ,processedName=" + processedName)) + " ,lat=" + getLatitude() + " ,long=" + getLongitude() + " ,address=" + address + " ,distance=" + distance + "]";
    }

}
