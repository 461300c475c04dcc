// Stand-in for the AMap search SDK class of this name, written from this project's callers.
package com.amap.api.services.poisearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.standin.Geo;
import com.amap.standin.StandInData;

import java.util.ArrayList;
import java.util.List;

/**
 * Searches the place list amap/pois.tsv instead of AMap's server. A keyword matches a place whose
 * name, type or address contains it (name matches first); a type or a city, when given, must match the
 * place's type or city ("北京" matches "北京市"). With a bound only places inside its radius count,
 * nearest first, and an empty keyword matches every place. The answer (code 1000) comes on the
 * main looper, one page at a time (page numbers start at 0).
 */
public class PoiSearch {
	private static final int CODE_OK = 1000;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Query query;
	private SearchBound bound;
	private OnPoiSearchListener listener;

	public PoiSearch(Context context, Query query) {
		this.query = query;
	}

	public void setOnPoiSearchListener(OnPoiSearchListener listener) {
		this.listener = listener;
	}

	public void setBound(SearchBound bound) {
		this.bound = bound;
	}

	public void searchPOIAsyn() {
		final OnPoiSearchListener l = listener;
		final ArrayList<PoiItem> page = search(query, bound);
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (l != null) l.onPoiSearched(new PoiResult(query, page), CODE_OK);
			}
		});
	}

	private static ArrayList<PoiItem> search(Query query, final SearchBound bound) {
		String kw = query.keyword == null ? "" : query.keyword.trim();
		List<Object[]> hits = new ArrayList<Object[]>();
		for (String[] row : StandInData.pois()) {
			if (!sameCity(query.city, row[3])) continue;
			if (query.type != null && !query.type.isEmpty() && !row[1].contains(query.type)) continue;
			int rank;
			if (kw.isEmpty()) rank = bound != null ? 0 : -1;
			else if (row[0].contains(kw)) rank = 0;
			else if (row[1].contains(kw)) rank = 1;
			else if (row[2].contains(kw)) rank = 2;
			else rank = -1;
			if (rank < 0) continue;
			double lat = Double.parseDouble(row[4]), lon = Double.parseDouble(row[5]);
			double dist = 0;
			if (bound != null) {
				dist = Geo.distance(bound.center.getLatitude(), bound.center.getLongitude(), lat, lon);
				if (dist > bound.radius) continue;
			}
			hits.add(new Object[]{new PoiItem(row[0], row[2], new LatLonPoint(lat, lon), row[3]), bound != null ? dist : rank});
		}
		java.util.Collections.sort(hits, (a, b) -> Double.compare(((Number) a[1]).doubleValue(), ((Number) b[1]).doubleValue()));
		ArrayList<PoiItem> page = new ArrayList<PoiItem>();
		int from = Math.max(0, query.pageNum) * query.pageSize;
		for (int i = from; i < hits.size() && i < from + query.pageSize; i++) page.add((PoiItem) hits.get(i)[0]);
		return page;
	}

	private static boolean sameCity(String wanted, String city) {
		if (wanted == null || wanted.trim().isEmpty()) return true;
		String w = strip(wanted.trim()), c = strip(city);
		return w.equals(c);
	}

	private static String strip(String city) {
		return city.endsWith("市") ? city.substring(0, city.length() - 1) : city;
	}

	/** A keyword search, of a place type ("" for any) in a city ("" for everywhere). */
	public static class Query {
		final String keyword;
		final String type;
		final String city;
		int pageSize = 20;
		int pageNum;

		public Query(String keyword, String type, String city) {
			this.keyword = keyword;
			this.type = type;
			this.city = city;
		}

		public void setPageSize(int size) {
			pageSize = size;
		}

		public void setPageNum(int num) {
			pageNum = num;
		}
	}

	/** A circle around a centre, radius in metres. */
	public static class SearchBound {
		final LatLonPoint center;
		final int radius;

		public SearchBound(LatLonPoint center, int radius) {
			this.center = center;
			this.radius = radius;
		}
	}

	public interface OnPoiSearchListener {
		/** code 1000 is success. */
		void onPoiSearched(PoiResult result, int code);

		void onPoiItemSearched(PoiItem item, int code);
	}
}
