// Stand-in for the AutoNavi TBT engine class of this name, written from this project's callers.
package com.autonavi.tbt;

/** Named by the project's listener signatures only; the stand-in engine never sends one. */
public class TrafficFacilityInfo {
}
