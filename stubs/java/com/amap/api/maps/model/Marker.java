// Stand-in for the AMap map SDK class of this name, written from this project's callers.
package com.amap.api.maps.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.amap.standin.OverlayOwner;
import com.amap.standin.Projection;

/**
 * An icon on the map, placed at a coordinate or, after setPositionByPixels, at a fixed view
 * pixel. The rotate angle is counter-clockwise degrees.
 */
public class Marker {
	private final OverlayOwner owner;
	private final MarkerOptions options;
	private volatile BitmapDescriptor icon;
	private volatile LatLng position;
	private volatile int[] pixel;
	private volatile boolean visible;
	private volatile float rotateAngle;

	public Marker(OverlayOwner owner, MarkerOptions options) {
		this.owner = owner;
		this.options = options;
		this.icon = options.icon;
		this.position = options.position;
		this.visible = options.visible;
	}

	public void remove() {
		owner.removeOverlay(this);
	}

	/** Removes the marker and lets go of its icon. */
	public void destroy() {
		remove();
		icon = null;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
		owner.changed();
	}

	public boolean isVisible() {
		return visible;
	}

	public void setPosition(LatLng position) {
		this.position = position;
		this.pixel = null;
		owner.changed();
	}

	/** The coordinate, or for a marker held at a pixel the coordinate now under it. */
	public LatLng getPosition() {
		int[] p = pixel;
		if (p != null) {
			double[] ll = owner.projection().fromScreen(p[0], p[1]);
			return new LatLng(ll[0], ll[1]);
		}
		return position;
	}

	public void setPositionByPixels(int x, int y) {
		this.pixel = new int[]{x, y};
		owner.changed();
	}

	public void setRotateAngle(float angle) {
		this.rotateAngle = angle;
		owner.changed();
	}

	public float getRotateAngle() {
		return rotateAngle;
	}

	/** Drawn by the stand-in map. */
	public void draw(Canvas canvas, Projection projection) {
		BitmapDescriptor d = icon;
		Bitmap b = d == null ? null : d.bitmap();
		if (!visible || b == null) return;
		float[] at;
		int[] p = pixel;
		if (p != null) {
			at = new float[]{p[0], p[1]};
		} else if (position != null) {
			at = projection.toScreen(position.latitude, position.longitude);
		} else {
			return;
		}
		canvas.save();
		canvas.translate(at[0], at[1]);
		canvas.rotate(-rotateAngle - (options.flat ? projection.bearing : 0));
		canvas.drawBitmap(b, -options.anchorU * b.getWidth(), -options.anchorV * b.getHeight(), null);
		canvas.restore();
	}
}
