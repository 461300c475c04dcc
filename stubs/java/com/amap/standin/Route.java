// Stand-in helper for the AMap SDK stand-ins (not an AMap class): the drive route that AMapNavi and RouteSearch both answer with, written from this project's callers.
package com.amap.standin;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * A drive route computed from its two end points alone (there is no road network here). It runs
 * along the great circle in three legs: an access road to a point a quarter of the way, the main
 * road to three quarters, and an access road to the end. Each strategy moves the two inner points
 * sideways by its own share of the distance and drives the main leg on its own road class, so the
 * strategies give distinct paths. Legs are cut into steps, lengths come from the coordinates and
 * times from the road class speed, slowed where the rush-hour model (7-9 h and 17-19 h) reports
 * slow traffic.
 */
public final class Route {

	/** Road classes: name, speed in km/h, toll per km in yuan, traffic lights. */
	public enum RoadClass {
		URBAN("城市道路", 30, 0, true),
		ARTERIAL("城市主干道", 50, 0, true),
		EXPRESSWAY("高速公路", 90, 0.5, false);

		public final String roadName;
		public final int speedKmh;
		final double tollPerKm;
		public final boolean lights;

		RoadClass(String roadName, int speedKmh, double tollPerKm, boolean lights) {
			this.roadName = roadName;
			this.speedKmh = speedKmh;
			this.tollPerKm = tollPerKm;
			this.lights = lights;
		}
	}

	/** Route strategies, each with its sideways shift (share of the distance) and main road. */
	public enum Kind {
		DEFAULT(0.10, RoadClass.EXPRESSWAY, false),
		SHORTEST(0, RoadClass.URBAN, false),
		NO_EXPRESSWAY(-0.08, RoadClass.ARTERIAL, false),
		AVOID_CONGESTION(0.18, RoadClass.EXPRESSWAY, true);

		final double offset;
		final RoadClass main;
		final boolean avoidsJams;

		Kind(double offset, RoadClass main, boolean avoidsJams) {
			this.offset = offset;
			this.main = main;
			this.avoidsJams = avoidsJams;
		}
	}

	/** Traffic status codes as AMapTrafficStatus reports them. */
	public static final int STATUS_GOOD = 1, STATUS_SLOW = 2;
	/** Turn icon codes of NaviInfo.getIconType. */
	public static final int ICON_LEFT = 2, ICON_RIGHT = 3, ICON_LEFT_FRONT = 4, ICON_RIGHT_FRONT = 5,
			ICON_LEFT_BACK = 6, ICON_RIGHT_BACK = 7, ICON_U_TURN = 8, ICON_STRAIGHT = 9, ICON_ARRIVE = 15;

	public static final class Step {
		public final List<double[]> coords;
		public final int length;
		public final int time;
		public final RoadClass road;
		public final int status;
		/** The manoeuvre at the end of the step. */
		public int icon;

		Step(List<double[]> coords, RoadClass road, int status) {
			this.coords = coords;
			double len = 0;
			for (int i = 1; i < coords.size(); i++) len += Geo.distance(coords.get(i - 1), coords.get(i));
			this.length = (int) Math.round(len);
			this.road = road;
			this.status = status;
			double speed = road.speedKmh / 3.6 * (status == STATUS_SLOW ? 0.5 : 1);
			this.time = (int) Math.round(len / speed);
		}
	}

	public final Kind kind;
	public final List<Step> steps = new ArrayList<Step>();
	public final int allLength;
	public final int allTime;
	public final int tollCost;

	/** Flattened coordinates with their step, index in the step and distance from the start. */
	private final List<double[]> points = new ArrayList<double[]>();
	private final List<int[]> pointRefs = new ArrayList<int[]>();
	private final List<Double> cumulative = new ArrayList<Double>();

	private static final double MIN_DISTANCE = 1;

	/** Returns null when the two points are less than a metre apart or not valid coordinates. */
	public static Route plan(double[] from, double[] to, Kind kind, long timeMillis) {
		if (!valid(from) || !valid(to) || Geo.distance(from, to) < MIN_DISTANCE) return null;
		return new Route(from, to, kind, timeMillis);
	}

	/** The traffic model: slow traffic on all but jam-avoiding roads from 7 to 9 and 17 to 19 h. */
	public static boolean rushHour(long timeMillis) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(timeMillis);
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		return (hour >= 7 && hour < 9) || (hour >= 17 && hour < 19);
	}

	public static boolean valid(double[] p) {
		return p != null && !Double.isNaN(p[0]) && !Double.isNaN(p[1]) && Math.abs(p[0]) <= 90 && Math.abs(p[1]) <= 180;
	}

	private Route(double[] from, double[] to, Kind kind, long timeMillis) {
		this.kind = kind;
		boolean rushHour = rushHour(timeMillis);

		double dist = Geo.distance(from, to);
		double side = Geo.bearing(from, to) + 90;
		double[] p1 = Geo.destination(Geo.interpolate(from, to, 0.25), side, kind.offset * dist);
		double[] p2 = Geo.destination(Geo.interpolate(from, to, 0.75), side, kind.offset * dist);
		double[][] legs = {from, p1, p2, to};
		RoadClass[] classes = {RoadClass.URBAN, kind.main, RoadClass.URBAN};
		for (int l = 0; l < 3; l++) {
			RoadClass road = classes[l];
			int status = rushHour && !(kind.avoidsJams && road == RoadClass.EXPRESSWAY) ? STATUS_SLOW : STATUS_GOOD;
			addLeg(legs[l], legs[l + 1], road, status);
		}
		int len = 0, time = 0;
		double toll = 0;
		for (int i = 0; i < steps.size(); i++) {
			Step s = steps.get(i);
			len += s.length;
			time += s.time;
			toll += s.length / 1000.0 * s.road.tollPerKm;
			s.icon = i == steps.size() - 1 ? ICON_ARRIVE : turnIcon(s, steps.get(i + 1));
			for (int j = 0; j < s.coords.size(); j++) {
				// The first point of a step repeats the last of the one before.
				if (i > 0 && j == 0) continue;
				double[] p = s.coords.get(j);
				cumulative.add(points.isEmpty() ? 0 : cumulative.get(cumulative.size() - 1) + Geo.distance(points.get(points.size() - 1), p));
				points.add(p);
				pointRefs.add(new int[]{i, j});
			}
		}
		allLength = len;
		allTime = time;
		tollCost = (int) Math.round(toll);
	}

	/** Steps of at most 2 km (or a 20th of the leg), with a point at least every 200 m. */
	private void addLeg(double[] a, double[] b, RoadClass road, int status) {
		double legLen = Geo.distance(a, b);
		double stepLen = Math.max(2000, legLen / 20);
		int n = Math.max(1, (int) Math.ceil(legLen / stepLen));
		for (int k = 0; k < n; k++) {
			double f0 = (double) k / n, f1 = (double) (k + 1) / n;
			int m = Math.max(1, Math.min(20, (int) Math.ceil(legLen / n / 200)));
			List<double[]> coords = new ArrayList<double[]>();
			for (int j = 0; j <= m; j++) {
				coords.add(Geo.interpolate(a, b, f0 + (f1 - f0) * j / m));
			}
			steps.add(new Step(coords, road, status));
		}
	}

	private static int turnIcon(Step s, Step next) {
		List<double[]> c = s.coords, n = next.coords;
		double t = Geo.turn(Geo.bearing(c.get(c.size() - 2), c.get(c.size() - 1)), Geo.bearing(n.get(0), n.get(1)));
		double a = Math.abs(t);
		if (a < 15) return ICON_STRAIGHT;
		if (a > 170) return ICON_U_TURN;
		if (a < 45) return t > 0 ? ICON_RIGHT_FRONT : ICON_LEFT_FRONT;
		if (a < 135) return t > 0 ? ICON_RIGHT : ICON_LEFT;
		return t > 0 ? ICON_RIGHT_BACK : ICON_LEFT_BACK;
	}

	public double[] start() {
		return points.get(0);
	}

	public double[] end() {
		return points.get(points.size() - 1);
	}

	public double length() {
		return cumulative.get(cumulative.size() - 1);
	}

	/**
	 * Where a car is after driving the given distance from the start: {latitude, longitude,
	 * step, index of the last passed point in the step, heading in degrees}.
	 */
	public double[] locate(double along) {
		along = Math.max(0, Math.min(length(), along));
		int i = 0;
		while (i < points.size() - 2 && cumulative.get(i + 1) <= along) i++;
		double segLen = cumulative.get(i + 1) - cumulative.get(i);
		double f = segLen <= 0 ? 0 : (along - cumulative.get(i)) / segLen;
		double[] a = points.get(i), b = points.get(i + 1);
		double[] p = Geo.interpolate(a, b, f);
		int[] ref = pointRefs.get(i);
		int step = ref[0], idx = ref[1];
		// A point that ends a step is index 0 of the next one.
		if (idx == steps.get(step).coords.size() - 1 && step < steps.size() - 1) {
			step++;
			idx = 0;
		}
		return new double[]{p[0], p[1], step, idx, Geo.bearing(a, b)};
	}

	/** The distance from the start of the route point nearest to p, and p's distance from it. */
	public double[] nearest(double[] p) {
		double bestAlong = 0, bestOff = Double.MAX_VALUE;
		for (int i = 0; i < points.size() - 1; i++) {
			double[] pr = Geo.project(points.get(i), points.get(i + 1), p);
			if (pr[1] < bestOff) {
				bestOff = pr[1];
				bestAlong = cumulative.get(i) + pr[0] * (cumulative.get(i + 1) - cumulative.get(i));
			}
		}
		return new double[]{bestAlong, bestOff};
	}

	/** Distance from the start of the route to the end of the given step. */
	public double stepEnd(int step) {
		double d = 0;
		for (int i = 0; i <= step; i++) d += steps.get(i).length;
		return Math.min(d, length());
	}

	/** Remaining time in seconds from a distance along the route, at each step's own speed. */
	public int remainingTime(double along) {
		double t = 0, start = 0;
		for (Step s : steps) {
			double end = start + s.length;
			if (end > along && s.length > 0) {
				double part = Math.min(s.length, end - along);
				t += s.time * part / s.length;
			}
			start = end;
		}
		return (int) Math.round(t);
	}
}
