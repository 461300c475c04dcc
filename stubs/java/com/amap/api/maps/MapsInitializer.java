// Stand-in for the AMap map SDK class of this name, written from this project's callers.
package com.amap.api.maps;

/** Where offline map data lives; the app sets it before using offline maps. */
public final class MapsInitializer {
	public static String sdcardDir = "";

	private MapsInitializer() {
	}
}
