// Stand-in for the AMap map SDK class of this name, written from this project's callers.
package com.amap.api.maps.model;

import android.graphics.Bitmap;

/** An icon or texture image. */
public class BitmapDescriptor {
	private final Bitmap bitmap;

	BitmapDescriptor(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public int getWidth() {
		return bitmap == null ? 0 : bitmap.getWidth();
	}

	public int getHeight() {
		return bitmap == null ? 0 : bitmap.getHeight();
	}

	Bitmap bitmap() {
		return bitmap;
	}
}
