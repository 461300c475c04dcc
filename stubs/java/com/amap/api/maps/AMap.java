// Stand-in for the AMap map SDK class of this name, written from this project's callers.
package com.amap.api.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.standin.OverlayOwner;
import com.amap.standin.Position;
import com.amap.standin.Projection;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The map of a MapView: camera, markers, lines and listeners. It may be changed from any thread;
 * listeners are called on the main looper. The map is drawn on the view's canvas in Web Mercator
 * (plain background, lines by z-index, then markers); there are no base tiles, labels or
 * traffic tiles here.
 */
public class AMap {
	private static final long DEFAULT_ANIMATION_MS = 250;
	private static final long ANIMATION_FRAME_MS = 16;
	private static final int BACKGROUND = 0xFFE9E5DC;

	private final MapView view;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final UiSettings uiSettings = new UiSettings();
	private final List<Marker> markers = new CopyOnWriteArrayList<Marker>();
	private final List<Polyline> polylines = new CopyOnWriteArrayList<Polyline>();
	private volatile CameraPosition camera;
	private volatile int[] pointToCenter;
	private volatile CustomRenderer renderer;
	private volatile OnMapLoadedListener mapLoadedListener;
	private volatile OnCameraChangeListener cameraChangeListener;
	private volatile OnMapTouchListener mapTouchListener;
	private volatile InfoWindowAdapter infoWindowAdapter;
	private volatile int mapType = 1;
	private volatile boolean mapText = true;
	private volatile boolean trafficEnabled;
	private Runnable animation;

	private final OverlayOwner owner = new OverlayOwner() {
		@Override
		public void removeOverlay(Object overlay) {
			if (markers.remove(overlay) | polylines.remove(overlay)) changed();
		}

		@Override
		public void changed() {
			AMap.this.changed();
		}

		@Override
		public Projection projection() {
			return AMap.this.projection();
		}
	};

	AMap(MapView view) {
		this.view = view;
		double[] p = Position.current();
		camera = CameraPosition.fromLatLngZoom(new LatLng(p[0], p[1]), 10);
	}

	public void setCustomRenderer(CustomRenderer renderer) {
		this.renderer = renderer;
	}

	CustomRenderer renderer() {
		return renderer;
	}

	/** A picture of the map as drawn now, given to the listener on the main looper. */
	public void getMapScreenShot(final OnMapScreenShotListener listener) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = Bitmap.createBitmap(Math.max(1, viewWidth()), Math.max(1, viewHeight()), Bitmap.Config.ARGB_8888);
				draw(new Canvas(bitmap));
				listener.onMapScreenShot(bitmap);
			}
		});
	}

	/** Kept; the stand-in map draws every type alike. */
	public void setMapType(int type) {
		mapType = type;
	}

	public void setOnMapLoadedListener(OnMapLoadedListener listener) {
		mapLoadedListener = listener;
	}

	OnMapLoadedListener mapLoadedListener() {
		return mapLoadedListener;
	}

	/** Kept; the stand-in map shows no info windows. */
	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	/** Kept; the stand-in map draws no labels. */
	public void showMapText(boolean show) {
		mapText = show;
	}

	/** Kept; the stand-in has no live traffic to draw. */
	public void setTrafficEnabled(boolean enabled) {
		trafficEnabled = enabled;
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public void moveCamera(CameraUpdate update) {
		CameraPosition target = update.apply(this);
		synchronized (this) {
			cancelAnimation();
			camera = target;
		}
		changed();
		reportCamera(target, true);
	}

	public void animateCamera(CameraUpdate update) {
		animateCamera(update, DEFAULT_ANIMATION_MS, null);
	}

	/** Moves the camera there over the duration; the callback type is never called here (the project passes null). */
	public void animateCamera(CameraUpdate update, final long durationMs, CancelableCallback callback) {
		final CameraPosition to = update.apply(this);
		synchronized (this) {
			cancelAnimation();
			final CameraPosition from = camera;
			final long start = SystemClock.uptimeMillis();
			animation = new Runnable() {
				@Override
				public void run() {
					float f = durationMs <= 0 ? 1 : Math.min(1, (SystemClock.uptimeMillis() - start) / (float) durationMs);
					CameraPosition c = f >= 1 ? to : between(from, to, f);
					synchronized (AMap.this) {
						if (animation != this) return;
						camera = c;
						if (f >= 1) animation = null;
					}
					changed();
					reportCamera(c, f >= 1);
					if (f < 1) handler.postDelayed(this, ANIMATION_FRAME_MS);
				}
			};
			handler.post(animation);
		}
	}

	private void cancelAnimation() {
		if (animation != null) {
			handler.removeCallbacks(animation);
			animation = null;
		}
	}

	private static CameraPosition between(CameraPosition a, CameraPosition b, float f) {
		float turn = ((b.bearing - a.bearing) % 360 + 540) % 360 - 180;
		return new CameraPosition(new LatLng(a.target.latitude + (b.target.latitude - a.target.latitude) * f,
				a.target.longitude + (b.target.longitude - a.target.longitude) * f),
				a.zoom + (b.zoom - a.zoom) * f, a.tilt + (b.tilt - a.tilt) * f, ((a.bearing + turn * f) % 360 + 360) % 360);
	}

	private void reportCamera(final CameraPosition c, final boolean finished) {
		final OnCameraChangeListener l = cameraChangeListener;
		if (l == null) return;
		handler.post(new Runnable() {
			@Override
			public void run() {
				l.onCameraChange(c);
				if (finished) l.onCameraChangeFinish(c);
			}
		});
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(owner, options);
		markers.add(marker);
		changed();
		return marker;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline line = new Polyline(owner, options);
		polylines.add(line);
		changed();
		return line;
	}

	/** Removes every marker and line. */
	public void clear() {
		markers.clear();
		polylines.clear();
		changed();
		final CustomRenderer r = renderer;
		if (r != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					r.OnMapReferencechanged();
				}
			});
		}
	}

	/** The view pixel that shows the camera target (by default the view centre). */
	public void setPointToCenter(int x, int y) {
		pointToCenter = new int[]{x, y};
		changed();
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		cameraChangeListener = listener;
	}

	public void setOnMapTouchListener(OnMapTouchListener listener) {
		mapTouchListener = listener;
	}

	OnMapTouchListener mapTouchListener() {
		return mapTouchListener;
	}

	int viewWidth() {
		return view.getWidth();
	}

	int viewHeight() {
		return view.getHeight();
	}

	float[] focus() {
		int[] p = pointToCenter;
		return p != null ? new float[]{p[0], p[1]} : new float[]{view.getWidth() / 2f, view.getHeight() / 2f};
	}

	Projection projection() {
		CameraPosition c = camera;
		float[] f = focus();
		return new Projection(c.target.latitude, c.target.longitude, c.zoom, c.bearing, f[0], f[1]);
	}

	void changed() {
		view.postInvalidate();
	}

	void draw(Canvas canvas) {
		canvas.drawColor(BACKGROUND);
		Projection p = projection();
		List<Polyline> lines = new ArrayList<Polyline>(polylines);
		java.util.Collections.sort(lines, (a, b) -> Float.compare(a.getZIndex(), b.getZIndex()));
		for (Polyline l : lines) l.draw(canvas, p);
		for (Marker m : markers) m.draw(canvas, p);
	}

	public interface OnMapLoadedListener {
		void onMapLoaded();
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);

		void onCameraChangeFinish(CameraPosition position);
	}

	public interface OnMapScreenShotListener {
		void onMapScreenShot(Bitmap bitmap);

		void onMapScreenShot(Bitmap bitmap, int status);
	}

	public interface OnMapTouchListener {
		void onTouch(MotionEvent event);
	}

	/** The project passes an adapter through only. */
	public interface InfoWindowAdapter {
	}

	/** The project passes null only. */
	public interface CancelableCallback {
	}
}
