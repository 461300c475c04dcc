/*
 * Mutable integer pair of tile coordinates that converts back to a GeoPoint through
 * MapProjection.fromPixel with 20, mirroring GeoPoint.toTilePoint.
 */
package com.dorbevan.ailbs.bean;

import com.dorbevan.ailbs.util.MapProjection;

public class TilePoint {
	public int tileX;
	public int tileY;

	public TilePoint() {
		tileX = 0;
		tileY = 0;
	}

	public TilePoint(int tileX, int tileY) {
		this.tileX = tileX;
		this.tileY = tileY;
	}

	public GeoPoint toGeoPoint() {
		return MapProjection.fromPixel(tileX, tileY, 20);
	}
}
