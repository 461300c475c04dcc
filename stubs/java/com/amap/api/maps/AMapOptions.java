// Stand-in for the AMap map SDK class of this name, written from this project's callers.
package com.amap.api.maps;

/** Options for a MapView made in code; the project passes them through only. */
public class AMapOptions {
}
