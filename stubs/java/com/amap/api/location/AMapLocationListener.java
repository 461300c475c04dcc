// Stand-in for the AMap location SDK class of this name, written from this project's callers.
package com.amap.api.location;

public interface AMapLocationListener {
	void onLocationChanged(AMapLocation location);
}
