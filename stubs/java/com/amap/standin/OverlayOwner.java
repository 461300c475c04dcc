// Stand-in helper for the AMap SDK stand-ins (not an AMap class): what a marker or line needs from the stand-in map, written from this project's callers.
package com.amap.standin;

/** The map that holds markers and lines. */
public interface OverlayOwner {
	void removeOverlay(Object overlay);

	/** Something drawn changed: redraw. */
	void changed();

	/** The current projection of the map view. */
	Projection projection();
}
