// Stand-in for the AMap map SDK class of this name, written from this project's callers.
package com.amap.api.maps.model;

/** A turn arrow on the map. The project keeps a field of this type but never adds one. */
public class NavigateArrow {
	private boolean visible = true;
	private boolean removed;

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public void remove() {
		removed = true;
		visible = false;
	}
}
