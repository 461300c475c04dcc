// Stand-in for the AMap search SDK class of this name, written from this project's callers.
package com.amap.api.services.core;

/** A place found by PoiSearch. */
public class PoiItem {
	private final String title;
	private final String snippet;
	private final LatLonPoint latLonPoint;
	private final String cityName;

	public PoiItem(String title, String snippet, LatLonPoint latLonPoint, String cityName) {
		this.title = title;
		this.snippet = snippet;
		this.latLonPoint = latLonPoint;
		this.cityName = cityName;
	}

	public String getTitle() {
		return title;
	}

	/** The address. */
	public String getSnippet() {
		return snippet;
	}

	public LatLonPoint getLatLonPoint() {
		return latLonPoint;
	}

	public String getCityName() {
		return cityName;
	}
}
