// Stand-in for the AMap map SDK class of this name, written from this project's callers.
package com.amap.api.maps.model;

/** What a new marker looks like; anchor (0..1 of the icon) is the point placed on the position. */
public class MarkerOptions {
	LatLng position;
	BitmapDescriptor icon;
	float anchorU = 0.5f, anchorV = 1f;
	boolean draggable;
	boolean perspective;
	boolean flat;
	boolean visible = true;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}

	public MarkerOptions anchor(float u, float v) {
		this.anchorU = u;
		this.anchorV = v;
		return this;
	}

	/** Kept; the stand-in map lets no marker be dragged. */
	public MarkerOptions draggable(boolean draggable) {
		this.draggable = draggable;
		return this;
	}

	/** Kept; the stand-in map draws no tilt, so there is no perspective to scale by. */
	public MarkerOptions perspective(boolean perspective) {
		this.perspective = perspective;
		return this;
	}

	/** A flat marker turns with the map; another keeps its angle to the screen. */
	public MarkerOptions setFlat(boolean flat) {
		this.flat = flat;
		return this;
	}

	public MarkerOptions visible(boolean visible) {
		this.visible = visible;
		return this;
	}
}
