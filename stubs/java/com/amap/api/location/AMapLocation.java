// Stand-in for the AMap location SDK class of this name, written from this project's callers.
package com.amap.api.location;

import android.location.Location;

/** A fix with the city it lies in (null when no address was asked for). */
public class AMapLocation extends Location {
	private final String city;

	public AMapLocation(String provider, String city) {
		super(provider);
		this.city = city;
	}

	public String getCity() {
		return city;
	}

	@Override
	public String toString() {
		return "AMapLocation{" + getLatitude() + "," + getLongitude() + ", city=" + city + ", time=" + getTime() + "}";
	}
}
