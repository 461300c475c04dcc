// Stand-in for the AMap navigation SDK class of this name, written from this project's callers.
package com.amap.api.navi.model;

/** Named by the project's listener signatures only; the stand-in engine never sends one. */
public class AMapLaneInfo {
}
