// Stand-in for the AMap navigation SDK class of this name, written from this project's callers.
package com.amap.api.navi;

/** Named by the project's lane views only (a field nobody sets); never created here. */
public class AMapNaviView {
}
