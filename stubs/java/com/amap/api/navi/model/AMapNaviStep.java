// Stand-in for the AMap navigation SDK class of this name, written from this project's callers.
package com.amap.api.navi.model;

import java.util.List;

/** One manoeuvre-to-manoeuvre step of a path. */
public class AMapNaviStep {
	private final List<NaviLatLng> coords;
	private final int length;
	private final List<AMapNaviLink> links;

	public AMapNaviStep(List<NaviLatLng> coords, int length, List<AMapNaviLink> links) {
		this.coords = coords;
		this.length = length;
		this.links = links;
	}

	public List<NaviLatLng> getCoords() {
		return coords;
	}

	/** Metres. */
	public int getLength() {
		return length;
	}

	public List<AMapNaviLink> getLinks() {
		return links;
	}
}
