// Stand-in for the AMap map SDK class of this name, written from this project's callers.
package com.amap.api.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.amap.standin.StandInContext;

/**
 * A plain view that draws its AMap. Once onCreate has run and the view has a size, the map
 * counts as loaded and OnMapLoadedListener is called (once). Between onResume and onPause the
 * view redraws 20 times a second, like a map's render loop, and the custom renderer hears each
 * frame. Dragging moves the map unless gestures are off; the touch listener hears every touch.
 */
public class MapView extends FrameLayout {
	private static final long FRAME_MS = 50;

	private final AMap map;
	private boolean created;
	private boolean resumed;
	private boolean destroyed;
	private boolean loaded;
	private boolean surfaceCreated;
	private float lastX, lastY;

	private final Runnable frameClock = new Runnable() {
		@Override
		public void run() {
			if (resumed && !destroyed) {
				invalidate();
				postDelayed(this, FRAME_MS);
			}
		}
	};

	public MapView(Context context) {
		super(context);
		StandInContext.set(context);
		map = new AMap(this);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		StandInContext.set(context);
		map = new AMap(this);
	}

	public MapView(Context context, AMapOptions options) {
		super(context);
		StandInContext.set(context);
		map = new AMap(this);
	}

	public AMap getMap() {
		return map;
	}

	public void onCreate(Bundle savedInstanceState) {
		created = true;
		checkLoaded();
	}

	public void onResume() {
		if (destroyed || resumed) return;
		resumed = true;
		removeCallbacks(frameClock);
		post(frameClock);
	}

	public void onPause() {
		resumed = false;
		removeCallbacks(frameClock);
	}

	public void onDestroy() {
		onPause();
		destroyed = true;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		checkLoaded();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		CustomRenderer r = map.renderer();
		if (r != null && surfaceCreated) r.onSurfaceChanged(null, w, h);
	}

	private void checkLoaded() {
		if (loaded || !created || getWidth() <= 0 || getHeight() <= 0) return;
		loaded = true;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AMap.OnMapLoadedListener l = map.mapLoadedListener();
				if (l != null) l.onMapLoaded();
			}
		});
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		map.draw(canvas);
		super.dispatchDraw(canvas);
		CustomRenderer r = map.renderer();
		if (r != null && resumed && !destroyed) {
			if (!surfaceCreated) {
				surfaceCreated = true;
				r.onSurfaceCreated(null, null);
				r.onSurfaceChanged(null, getWidth(), getHeight());
			}
			r.onDrawFrame(null);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		AMap.OnMapTouchListener l = map.mapTouchListener();
		if (l != null) l.onTouch(event);
		return super.dispatchTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				lastX = event.getX();
				lastY = event.getY();
				return true;
			case MotionEvent.ACTION_MOVE:
				if (map.getUiSettings().isAllGesturesEnabled()) {
					float dx = event.getX() - lastX, dy = event.getY() - lastY;
					if (dx != 0 || dy != 0) map.moveCamera(CameraUpdateFactory.scrollBy(-dx, -dy));
				}
				lastX = event.getX();
				lastY = event.getY();
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				return true;
			default:
				return super.onTouchEvent(event);
		}
	}
}
