package com.dorbevan.carrobot.ui.navigation.vitualmap;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

/**
 * Base overlay: subclasses override drawOverlay; visibility is on unless a subclass clears it.
 */
public abstract class MapOverlay {
	
	/*
	 * Being visible means it will draw, if possible, when requested.
	 * Visibility is set to be true by default.
	 */
	protected boolean visible = true;
	
	/**
	 * Draws this Overlay:
	 *
	 * @param canvas the Canvas to draw into
	 * @param view the view that requested the Overlay to be drawn
	 * @param shadow whether we want the shadow or content to be drawn
	 */
	public void drawOverlay(Canvas canvas, VirtualMapView view, boolean shadow) {
		// nothing to do here
	}

	/**
	 * Draws this Overlay:
	 *
	 * @param canvas the Canvas to draw into
	 * @param owner the view that requested the Overlay to be drawn
	 * @param shadow whether we want the shadow or content to be drawn
	 * @param when timestamp in ms since boot when this is supposed to be drawn
	 * (mostly used for animations).
	 * @return return true if the overlay still needs to animate after this draw call
	 */
	public boolean drawWithTime(Canvas canvas, VirtualMapView owner, boolean shadow, long when)
	{
		// Ignores the time and reports that no further animation is needed.
		drawOverlay(canvas, owner, shadow);
		return false;
	}
	

	public boolean isVisible() 
	{
		return visible;
	}

	/**
	* Helper method to fill out the bounds of the Drawable so it's centered
	*
	* @param marker the Drawable to center
	* @return the same drawable but centered
	*/
	protected Drawable setupBounds(Drawable marker) {
		if (marker != null) {
			int width = marker.getIntrinsicWidth();
			int halfwidth = width / 2;
			int height = marker.getIntrinsicHeight();
			int halfheight = height / 2;
			// Mutates and returns the same drawable; e.g. 31x20 gives (-15, -10, 16, 10), odd
			// sizes put the extra pixel right and below.
			marker.setBounds(-halfwidth, -halfheight, width - halfwidth, height - halfheight);
		}
		return marker;
	}
	
}
