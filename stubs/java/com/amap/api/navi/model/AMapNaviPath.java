// Stand-in for the AMap navigation SDK class of this name, written from this project's callers.
package com.amap.api.navi.model;

import com.amap.standin.Route;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A calculated drive path, made from a stand-in Route. */
public class AMapNaviPath {
	private final Route route;
	private final List<AMapNaviStep> steps = new ArrayList<AMapNaviStep>();

	public AMapNaviPath(Route route) {
		this.route = route;
		for (Route.Step s : route.steps) {
			List<NaviLatLng> coords = new ArrayList<NaviLatLng>();
			for (double[] c : s.coords) coords.add(new NaviLatLng(c[0], c[1]));
			List<AMapNaviLink> links = Collections.singletonList(new AMapNaviLink(coords, s.road.roadName, s.length, s.time, s.road.lights));
			steps.add(new AMapNaviStep(coords, s.length, links));
		}
	}

	/** The stand-in route this path was made from. */
	public Route route() {
		return route;
	}

	public int getAllLength() {
		return route.allLength;
	}

	public int getAllTime() {
		return route.allTime;
	}

	public int getTollCost() {
		return route.tollCost;
	}

	public int getStepsCount() {
		return steps.size();
	}

	public List<AMapNaviStep> getSteps() {
		return steps;
	}

	public NaviLatLng getStartPoint() {
		double[] s = route.start();
		return new NaviLatLng(s[0], s[1]);
	}

	@Override
	public String toString() {
		return "AMapNaviPath{" + route.kind + ", " + route.allLength + " m, " + route.allTime + " s, " + steps.size() + " steps}";
	}
}
