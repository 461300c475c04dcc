package com.dorbevan.carrobot;

import android.content.Context;
import android.text.TextUtils;

import com.dorbevan.ailbs.base.QueryOption;
import com.dorbevan.ailbs.base.QuerySource;
import com.dorbevan.ailbs.bean.PoiInfo;
import com.dorbevan.ailbs.query2.KeywordQuery;
import com.dorbevan.ailbs.query2.NearbyQuery;
import com.dorbevan.util.PrefHelper;

/**
 * The map the user chose (stored by PrefHelper as "map_source") and the LBS provider that serves
 * searches, route planning and navigation for it; also builds the POI query options of the voice
 * and navigation screens.
 */
public class MapEnv {

	/**
	 * The map vendors, with the value stored in preferences and the LBS provider that serves them.
	 * The LBS layer has only AMap providers (QueryDispatcher, RouteSearchEntry and NaviFacade turn
	 * any other source away), so the Baidu map is served by AMap searches too.
	 */
	public enum MapSource {
		AutoNavi("autonavi_map", QuerySource.AMAP),
		Baidu("baidu_map", QuerySource.AMAP);

		private final String prefValue;
		private final QuerySource provider;

		MapSource(String prefValue, QuerySource provider) {
			this.prefValue = prefValue;
			this.provider = provider;
		}

		/** An unknown or missing value is the default map, AutoNavi. */
		static MapSource fromPrefValue(String value) {
			for (MapSource source : values()) {
				if (source.prefValue.equals(value)) {
					return source;
				}
			}
			return AutoNavi;
		}
	}

	private static volatile MapSource mapSource = null;

	/** Reads the stored map choice once; later reads come from memory until setMapSource. */
	public static void init(Context context) {
		mapSource = MapSource.fromPrefValue(PrefHelper.getMapSource(context));
	}

	public static MapSource getMapSource(Context context) {
		if (mapSource == null) {
			init(context);
		}
		return mapSource;
	}

	public static void setMapSource(Context context, MapSource source) {
		PrefHelper.setMapSource(context, source.prefValue);
		mapSource = source;
	}

	/** The provider behind the chosen map, for navigation. */
	public static QuerySource getEnv(Context context) {
		return getMapSource(context).provider;
	}

	public static QuerySource getSearchSource(Context context) {
		return getEnv(context);
	}

	public static QuerySource getSearchProvider(Context context) {
		return getEnv(context);
	}

	public static QuerySource getSearchEngine(Context context) {
		return getEnv(context);
	}

	/**
	 * The option of a spoken POI request (task_poiquery's "poi", "modifier" and "type"). A request
	 * that names no place ("附近的加油站", a category tile) or carries a modifier ("附近", "最近")
	 * searches around the center; a named place is searched in the center's city.
	 */
	public static QueryOption buildPoiQueryOption(PoiInfo center, String name, String modifier, String type) {
		if (TextUtils.isEmpty(name) || !TextUtils.isEmpty(modifier)) {
			return buildNearbySearchOption(center, name, modifier, type);
		}
		return new KeywordQuery().setKeyword(name).setCity(center.getCityName());
	}

	/**
	 * Searches the name, or the type when no name is given, around the center (radius as
	 * NearbyQuery has it).
	 */
	public static NearbyQuery buildNearbySearchOption(PoiInfo center, String name, String modifier, String type) {
		String keyword = TextUtils.isEmpty(name) ? type : name;
		return new NearbyQuery().setKeyword(keyword).setLocation(center.getPoint());
	}
}
