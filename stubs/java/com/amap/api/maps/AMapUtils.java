// Stand-in for the AMap map SDK class of this name, written from this project's callers.
package com.amap.api.maps;

import com.amap.api.maps.model.LatLng;
import com.amap.standin.Geo;

public final class AMapUtils {
	private AMapUtils() {
	}

	/** Great-circle distance in metres. */
	public static float calculateLineDistance(LatLng a, LatLng b) {
		return (float) Geo.distance(a.latitude, a.longitude, b.latitude, b.longitude);
	}
}
