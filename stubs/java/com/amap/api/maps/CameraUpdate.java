// Stand-in for the AMap map SDK class of this name, written from this project's callers.
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;

/** A camera change, worked out against the map it is applied to. */
public abstract class CameraUpdate {
	CameraUpdate() {
	}

	abstract CameraPosition apply(AMap map);
}
