/*
 * Holds a mutable longitude and latitude pair plus an optional city name. It converts to a
 * TilePoint and measures the distance to another point. The constructors take longitude before
 * latitude. The city name is filled in lazily from AreaCodeManager the first time it is read while
 * null.
 */
package com.dorbevan.ailbs.bean;

import android.graphics.Point;
import android.location.Location;

import com.dorbevan.ailbs.util.MapProjection;
import com.dorbevan.ailbs.city.AICity;
import com.dorbevan.ailbs.city.AreaCodeManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/** 地理经纬度 */
public final class GeoPoint implements Serializable {

	private double latitude = 0.0;
	private double longitude = 0.0;
	private String cityName = null;

	public GeoPoint() {
	}

	public GeoPoint(double longitude, double latitude) {
		this.longitude = longitude;
		this.latitude = latitude;
	}
	
	public GeoPoint(double longitude, double latitude, String cityName) {
		this.longitude = longitude;
		this.latitude = latitude;
		this.cityName = cityName;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public TilePoint toTilePoint() {
		// Passes 20 as the third argument, the same value TilePoint.toGeoPoint passes to
		// MapProjection.fromPixel, so the two conversions pair up.
		Point p = MapProjection.toPixel(latitude, longitude, 20);
		return new TilePoint(p.x, p.y);
	}

	public String getCityName() {
		// A lookup that returns no city leaves cityName null, so the lookup runs again on the next
		// call.
		if (cityName == null) {
			AICity city = AreaCodeManager.get().getCity(latitude, longitude);
			if (city != null) {
				cityName = city.getCity();
			}
		}
		return cityName;
	}

	public void setCityName(String cityName) {
		this.cityName = cityName;
	}

	public float distanceTo(GeoPoint dest) {
		float[] result = new float[2];
		// Location.distanceBetween writes the distance in meters to result[0] and the initial
		// bearing to result[1], and only the distance is returned.
		Location.distanceBetween(latitude, longitude, dest.latitude, dest.longitude, result);
		return result[0];
	}

	@Override
	public String toString() {
		JSONObject o = new JSONObject();
		try {
			// Reading the city name here can trigger the lazy lookup. JSONObject.put throws for
			// NaN or infinite coordinates, and that exception is only printed, leaving a partial
			// object.
			o.put("lon", getLongitude());
			o.put("lat", getLatitude());
			o.put("city", getCityName());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return o.toString();
	}

}
