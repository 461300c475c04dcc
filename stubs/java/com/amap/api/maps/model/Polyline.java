// Stand-in for the AMap map SDK class of this name, written from this project's callers.
package com.amap.api.maps.model;

import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;

import com.amap.standin.Geo;
import com.amap.standin.OverlayOwner;
import com.amap.standin.Projection;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A line on the map. getPoints is the live list: callers may edit it and hand it back. */
public class Polyline {
	private static final double GEODESIC_SPLIT = 100000;

	private final OverlayOwner owner;
	private final PolylineOptions options;
	private volatile List<LatLng> points;
	private volatile boolean visible = true;
	private volatile float zIndex;
	private volatile int color;

	public Polyline(OverlayOwner owner, PolylineOptions options) {
		this.owner = owner;
		this.options = options;
		this.points = new CopyOnWriteArrayList<LatLng>(options.points);
		this.zIndex = options.zIndex;
		this.color = options.color;
	}

	public void remove() {
		owner.removeOverlay(this);
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
		owner.changed();
	}

	public void setPoints(List<LatLng> points) {
		this.points = new CopyOnWriteArrayList<LatLng>(points);
		owner.changed();
	}

	public List<LatLng> getPoints() {
		return points;
	}

	public void setZIndex(float zIndex) {
		this.zIndex = zIndex;
		owner.changed();
	}

	public float getZIndex() {
		return zIndex;
	}

	public void setColor(int color) {
		this.color = color;
		owner.changed();
	}

	/** Drawn by the stand-in map. */
	public void draw(Canvas canvas, Projection projection) {
		List<LatLng> pts = points;
		if (!visible || pts.size() < 2) return;
		Path path = new Path();
		LatLng prev = null;
		for (LatLng p : pts) {
			if (prev == null) {
				float[] s = projection.toScreen(p.latitude, p.longitude);
				path.moveTo(s[0], s[1]);
			} else {
				double[] a = {prev.latitude, prev.longitude}, b = {p.latitude, p.longitude};
				int parts = options.geodesic ? (int) Math.ceil(Geo.distance(a, b) / GEODESIC_SPLIT) : 1;
				for (int i = 1; i <= parts; i++) {
					double[] q = parts == 1 ? b : Geo.interpolate(a, b, (double) i / parts);
					float[] s = projection.toScreen(q[0], q[1]);
					path.lineTo(s[0], s[1]);
				}
			}
			prev = p;
		}
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(options.width);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setColor(color);
		BitmapDescriptor t = options.texture;
		if (options.useTexture && t != null && t.bitmap() != null) {
			paint.setShader(new BitmapShader(t.bitmap(), Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
		}
		if (options.dottedLine) {
			paint.setPathEffect(new DashPathEffect(new float[]{options.width * 2, options.width * 2}, 0));
		}
		canvas.drawPath(path, paint);
	}
}
