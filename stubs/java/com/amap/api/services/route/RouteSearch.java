// Stand-in for the AMap search SDK class of this name, written from this project's callers.
package com.amap.api.services.route;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;
import com.amap.standin.Route;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Answers drive routes with the same stand-in Route that AMapNavi plans (see there), on the main
 * looper: code 1000 with one path, or 1001 and no result when a point is missing or invalid or
 * the two are less than a metre apart. Modes: 0 default, 2 shortest, 9 no expressways,
 * 4 avoid congestion; others plan as 0.
 */
public class RouteSearch {
	private static final int CODE_OK = 1000;
	private static final int CODE_INVALID = 1001;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnRouteSearchListener listener;

	public RouteSearch(Context context) {
	}

	public void setRouteSearchListener(OnRouteSearchListener listener) {
		this.listener = listener;
	}

	public void calculateDriveRouteAsyn(final DriveRouteQuery query) {
		final OnRouteSearchListener l = listener;
		final DriveRouteResult result = plan(query);
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (l != null) l.onDriveRouteSearched(result, result != null ? CODE_OK : CODE_INVALID);
			}
		});
	}

	private static DriveRouteResult plan(DriveRouteQuery query) {
		if (query == null || query.fromAndTo == null || query.fromAndTo.from == null || query.fromAndTo.to == null) return null;
		LatLonPoint a = query.fromAndTo.from, b = query.fromAndTo.to;
		Route route = Route.plan(new double[]{a.getLatitude(), a.getLongitude()}, new double[]{b.getLatitude(), b.getLongitude()},
				kind(query.mode), System.currentTimeMillis());
		if (route == null) return null;
		List<DriveStep> steps = new ArrayList<DriveStep>();
		for (Route.Step s : route.steps) {
			List<LatLonPoint> line = new ArrayList<LatLonPoint>();
			for (double[] c : s.coords) line.add(new LatLonPoint(c[0], c[1]));
			steps.add(new DriveStep(line, s.road.roadName, s.length));
		}
		return new DriveRouteResult(Collections.singletonList(new DrivePath(route.allLength, route.allTime, route.tollCost, steps)));
	}

	private static Route.Kind kind(int mode) {
		switch (mode) {
			case 2:
				return Route.Kind.SHORTEST;
			case 9:
				return Route.Kind.NO_EXPRESSWAY;
			case 4:
				return Route.Kind.AVOID_CONGESTION;
			default:
				return Route.Kind.DEFAULT;
		}
	}

	public static class FromAndTo {
		final LatLonPoint from;
		final LatLonPoint to;

		public FromAndTo(LatLonPoint from, LatLonPoint to) {
			this.from = from;
			this.to = to;
		}
	}

	/** Way points, avoided areas and avoided road are not supported and must be null or empty. */
	public static class DriveRouteQuery {
		final FromAndTo fromAndTo;
		final int mode;

		public DriveRouteQuery(FromAndTo fromAndTo, int mode, List<LatLonPoint> passedBy, List<List<LatLonPoint>> avoidPolygons, String avoidRoad) {
			if ((passedBy != null && !passedBy.isEmpty()) || (avoidPolygons != null && !avoidPolygons.isEmpty())
					|| (avoidRoad != null && !avoidRoad.isEmpty())) {
				throw new IllegalArgumentException("the AMap stand-in plans without way points or avoided areas");
			}
			this.fromAndTo = fromAndTo;
			this.mode = mode;
		}
	}

	public interface OnRouteSearchListener {
		/** code 1000 is success. */
		void onDriveRouteSearched(DriveRouteResult result, int code);

		void onWalkRouteSearched(WalkRouteResult result, int code);

		void onRideRouteSearched(RideRouteResult result, int code);

		void onBusRouteSearched(BusRouteResult result, int code);
	}
}
