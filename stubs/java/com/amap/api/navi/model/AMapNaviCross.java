// Stand-in for the AMap navigation SDK class of this name, written from this project's callers.
package com.amap.api.navi.model;

import android.graphics.Bitmap;

/** The enlarged junction picture shown before a turn. */
public class AMapNaviCross {
	private final Bitmap bitmap;

	public AMapNaviCross(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}
}
