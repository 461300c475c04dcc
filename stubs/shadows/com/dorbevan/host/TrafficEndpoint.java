package com.dorbevan.host;

import com.amap.standin.Geo;
import com.amap.standin.Route;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the traffic service www.product.example/ccs/traffic/v1/road_condition (TrafficRequest):
 * a POSTed JSON {searchType, latitude, longitude, cityName, direction, speed, roadName, destLat,
 * destLong} is answered with the condition of the roads asked, computed from the AMap stand-ins'
 * traffic model (com.amap.standin.Route, the time of the request) over the roads of
 * traffic/roads.tsv: AHEAD the 2 km ahead of the position in its direction, ROAD the named road,
 * POSITION the known roads within 2 km of the point (else the 1 km around it). The answer is
 * {"status":2000,"data":[{"overview": ...}]}; a road the table does not know answers 4004, a request
 * without the position it needs 4001, with {"data":{"overview": ...}}; a body that is not JSON 400.
 */
final class TrafficEndpoint implements Backend.Endpoint {

	private static final int AHEAD = 2000, AROUND = 2000;
	private static List<String[]> roads;

	@Override
	public Backend.Answer answer(Backend.Request request) throws IOException {
		JSONObject q;
		try {
			q = new JSONObject(request.body);
		} catch (JSONException e) {
			return new Backend.Answer(400, "text/plain; charset=utf-8", "not JSON");
		}
		long now = System.currentTimeMillis();
		String type = q.optString("searchType");
		List<String> overviews = new ArrayList<String>();
		if ("ROAD".equals(type)) {
			String[] road = road(q.optString("roadName"));
			if (road == null) {
				return failure(4004, "没有" + q.optString("roadName") + "的路况");
			}
			overviews.add(road[0] + condition(end(road, 3), end(road, 5), kind(road[2]), now));
		} else if ("AHEAD".equals(type)) {
			double[] at = point(q, "latitude", "longitude");
			if (at == null) {
				return failure(4001, "没有位置，无法查询前方路况");
			}
			double direction = parse(q.optString("direction"));
			double[] ahead = Geo.destination(at, Double.isNaN(direction) ? 0 : direction, AHEAD);
			String[] near = nearest(at, 500);
			overviews.add("前方2公里" + (near == null ? "" : near[0]) + condition(at, ahead, near == null ? Route.Kind.SHORTEST : kind(near[2]), now));
		} else if ("POSITION".equals(type) || "DEST".equals(type)) {
			double[] at = point(q, "destLat", "destLong");
			if (at == null) {
				return failure(4001, "没有这个地点的位置");
			}
			for (String[] road : roads()) {
				if (distanceTo(road, at) <= AROUND) {
					overviews.add(road[0] + condition(end(road, 3), end(road, 5), kind(road[2]), now));
				}
			}
			if (overviews.isEmpty()) {
				overviews.add("附近道路" + condition(Geo.destination(at, 270, AROUND / 4), Geo.destination(at, 90, AROUND / 4), Route.Kind.SHORTEST, now));
			}
		} else {
			return failure(4000, "不支持的查询" + type);
		}
		JSONArray data = new JSONArray();
		try {
			for (String overview : overviews) {
				data.put(new JSONObject().put("overview", overview));
			}
			return Backend.Answer.json(new JSONObject().put("status", 2000).put("data", data).toString());
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	/** The condition of the stretch from a to b as the traffic model has it: clear, or slow for so many metres, and the average speed. */
	static String condition(double[] a, double[] b, Route.Kind kind, long time) {
		Route route = Route.plan(a, b, kind, time);
		if (route == null) {
			return "畅通";
		}
		int slow = 0;
		for (Route.Step step : route.steps) {
			if (step.status != Route.STATUS_GOOD) {
				slow += step.length;
			}
		}
		long kmh = route.allTime <= 0 ? 0 : Math.round(route.allLength / (double) route.allTime * 3.6);
		if (slow == 0) {
			return "畅通，平均时速" + kmh + "公里";
		}
		return "缓行" + (slow >= 1000 ? String.format("%.1f公里", slow / 1000.0) : slow + "米") + "，平均时速" + kmh + "公里";
	}

	private static Backend.Answer failure(int status, String overview) throws IOException {
		try {
			return Backend.Answer.json(new JSONObject().put("status", status)
					.put("data", new JSONObject().put("overview", overview)).toString());
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	/** The road's class drives as the AMap stand-ins' route kind whose main road is of that class. */
	private static Route.Kind kind(String roadClass) {
		if ("EXPRESSWAY".equals(roadClass)) {
			return Route.Kind.DEFAULT;
		}
		return "ARTERIAL".equals(roadClass) ? Route.Kind.NO_EXPRESSWAY : Route.Kind.SHORTEST;
	}

	private static double[] end(String[] road, int column) {
		return new double[]{Double.parseDouble(road[column]), Double.parseDouble(road[column + 1])};
	}

	private static double[] point(JSONObject q, String lat, String lon) {
		double[] p = {parse(q.optString(lat)), parse(q.optString(lon))};
		return q.has(lat) && q.has(lon) && Route.valid(p) ? p : null;
	}

	private static double parse(String value) {
		try {
			return Double.parseDouble(value);
		} catch (NumberFormatException e) {
			return Double.NaN;
		}
	}

	private static String[] road(String name) throws IOException {
		for (String[] road : roads()) {
			if (road[0].equals(name)) {
				return road;
			}
		}
		return null;
	}

	/** The known road nearest the point within the distance, or null. */
	private static String[] nearest(double[] at, double within) throws IOException {
		String[] best = null;
		double bestDistance = within;
		for (String[] road : roads()) {
			double d = distanceTo(road, at);
			if (d <= bestDistance) {
				best = road;
				bestDistance = d;
			}
		}
		return best;
	}

	private static double distanceTo(String[] road, double[] at) {
		return Geo.project(end(road, 3), end(road, 5), at)[1];
	}

	private static synchronized List<String[]> roads() throws IOException {
		if (roads == null) {
			List<String[]> rows = new ArrayList<String[]>();
			InputStream in = TrafficEndpoint.class.getClassLoader().getResourceAsStream("traffic/roads.tsv");
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
			for (String line; (line = reader.readLine()) != null; ) {
				if (!line.startsWith("#") && !line.trim().isEmpty()) {
					rows.add(line.split("\t"));
				}
			}
			reader.close();
			roads = rows;
		}
		return roads;
	}
}
