// Stand-in for the AMap map SDK class of this name, written from this project's callers.
package com.amap.api.maps.model;

import java.util.ArrayList;
import java.util.List;

/** What a new line looks like. */
public class PolylineOptions {
	final List<LatLng> points = new ArrayList<LatLng>();
	int color = 0xff000000;
	float width = 10;
	BitmapDescriptor texture;
	boolean useTexture;
	boolean dottedLine;
	float zIndex;
	boolean geodesic;

	public PolylineOptions color(int color) {
		this.color = color;
		return this;
	}

	/** Pixels. */
	public PolylineOptions width(float width) {
		this.width = width;
		return this;
	}

	public PolylineOptions setCustomTexture(BitmapDescriptor texture) {
		this.texture = texture;
		return this;
	}

	/** Draw with the custom texture instead of the colour. */
	public PolylineOptions setUseTexture(boolean useTexture) {
		this.useTexture = useTexture;
		return this;
	}

	public PolylineOptions setDottedLine(boolean dotted) {
		this.dottedLine = dotted;
		return this;
	}

	/** Higher lines are drawn over lower ones. */
	public PolylineOptions zIndex(float zIndex) {
		this.zIndex = zIndex;
		return this;
	}

	public PolylineOptions addAll(Iterable<LatLng> points) {
		for (LatLng p : points) this.points.add(p);
		return this;
	}

	/** Segments follow the great circle (drawn as such when longer than 100 km). */
	public PolylineOptions geodesic(boolean geodesic) {
		this.geodesic = geodesic;
		return this;
	}
}
