// Stand-in for the AMap map SDK class of this name, written from this project's callers.
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.standin.Projection;

public final class CameraUpdateFactory {
	private static final float MIN_ZOOM = 3, MAX_ZOOM = 19;

	private CameraUpdateFactory() {
	}

	public static CameraUpdate newCameraPosition(final CameraPosition position) {
		return new CameraUpdate() {
			@Override
			CameraPosition apply(AMap map) {
				return position;
			}
		};
	}

	/** Moves the map content by the given pixels (positive x shows what lies to the right). */
	public static CameraUpdate scrollBy(final float x, final float y) {
		return new CameraUpdate() {
			@Override
			CameraPosition apply(AMap map) {
				CameraPosition c = map.getCameraPosition();
				float[] focus = map.focus();
				double[] t = map.projection().fromScreen(focus[0] + x, focus[1] + y);
				return new CameraPosition(new LatLng(t[0], t[1]), c.zoom, c.tilt, c.bearing);
			}
		};
	}

	/**
	 * Shows the whole box inside the view less the paddings, north up and flat, at the largest
	 * zoom that fits.
	 */
	public static CameraUpdate newLatLngBoundsRect(final LatLngBounds bounds, final int left, final int right, final int top, final int bottom) {
		return new CameraUpdate() {
			@Override
			CameraPosition apply(AMap map) {
				LatLng sw = bounds.southwest, ne = bounds.northeast;
				float w = Math.max(1, map.viewWidth() - left - right), h = Math.max(1, map.viewHeight() - top - bottom);
				double[] ext = Projection.extent(sw.latitude, sw.longitude, ne.latitude, ne.longitude);
				double zoom = Math.min(Projection.zoomFor(ext[0], w), Projection.zoomFor(ext[1], h));
				float z = (float) Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
				double cLat = (sw.latitude + ne.latitude) / 2, cLon = (sw.longitude + ne.longitude) / 2;
				// Put the box centre at the middle of the padded area, not at the map's focus point.
				float[] focus = map.focus();
				float mx = left + w / 2, my = top + h / 2;
				Projection p = new Projection(cLat, cLon, z, 0, mx, my);
				double[] t = p.fromScreen(focus[0], focus[1]);
				return new CameraPosition(new LatLng(t[0], t[1]), z, 0, 0);
			}
		};
	}
}
