/*
 * Keeps overlays in a synchronized list and draws the visible ones in the order they were added.
 * Each is drawn with shadow set to false, and drawAll reports whether any overlay still needs to
 * animate.
 */
package com.dorbevan.carrobot.ui.navigation.vitualmap;

import android.graphics.Canvas;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class OverlayBundle 
{ 
	private final List overlays;  

	public OverlayBundle() {
        overlays = Collections.synchronizedList(new ArrayList());
    }
	
	public boolean drawAll(Canvas canvas, VirtualMapView owner, long when) {
		boolean result = false;
		
		for (final Iterator iterator = overlays.iterator(); iterator
				.hasNext();) {
			final MapOverlay overlay = (MapOverlay) iterator.next();
			if (overlay.isVisible()) {				
				// |= is used rather than || so that every visible overlay is still drawn after one
				// of them returns true.
				result |= overlay.drawWithTime(canvas, owner, false, when);
			}
		}
		return result;
	}

	public void addOverlay(MapOverlay overlay) {
		overlays.add(overlay);
	}
	
	public void clearOverlays() {
		overlays.clear();
	}
}
