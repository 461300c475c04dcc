// Stand-in for the AMap search SDK class of this name, written from this project's callers.
package com.amap.api.services.route;

/** Named by the project's listener signatures only; the stand-in answers drive routes alone. */
public class RideRouteResult {
}
