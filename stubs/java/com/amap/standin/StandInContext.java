// Stand-in helper for the AMap SDK stand-ins (not an AMap class): the application context that the map's bitmap factory reads resources with, written from this project's callers.
package com.amap.standin;

import android.content.Context;

/** Set by each MapView (the latest wins); BitmapDescriptorFactory reads assets and resources through it. */
public final class StandInContext {
	private static volatile Context context;

	private StandInContext() {
	}

	public static void set(Context c) {
		if (c != null) context = c.getApplicationContext() != null ? c.getApplicationContext() : c;
	}

	public static Context get() {
		if (context == null) throw new IllegalStateException("no MapView was created yet: BitmapDescriptorFactory needs its context");
		return context;
	}
}
