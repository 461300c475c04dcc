// Stand-in for the AMap map SDK class of this name, written from this project's callers.
package com.amap.api.maps.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.View;

import com.amap.standin.StandInContext;

import java.io.IOException;
import java.io.InputStream;

/** Makes images from the app's assets and resources (through the MapView's context), bitmaps and views. */
public final class BitmapDescriptorFactory {
	private BitmapDescriptorFactory() {
	}

	/** An image in the app's assets, or an empty descriptor if there is none by that name. */
	public static BitmapDescriptor fromAsset(String name) {
		try (InputStream in = StandInContext.get().getAssets().open(name)) {
			return new BitmapDescriptor(BitmapFactory.decodeStream(in));
		} catch (IOException e) {
			return new BitmapDescriptor(null);
		}
	}

	public static BitmapDescriptor fromResource(int resId) {
		return new BitmapDescriptor(BitmapFactory.decodeResource(StandInContext.get().getResources(), resId));
	}

	public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
		return new BitmapDescriptor(bitmap);
	}

	/** The view measured at its wanted size, laid out and drawn into a bitmap. */
	public static BitmapDescriptor fromView(View view) {
		int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		view.measure(spec, spec);
		int w = Math.max(1, view.getMeasuredWidth()), h = Math.max(1, view.getMeasuredHeight());
		view.layout(0, 0, w, h);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return new BitmapDescriptor(bitmap);
	}
}
