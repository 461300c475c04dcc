/*
 * Holds a search type and the position known when the object is built, and serializes them as the
 * base of the traffic request JSON. Subclasses call super.toJson() and add their own fields.
 */
package com.dorbevan.carrobot.traffic.bean;

import com.dorbevan.ailbs.bean.GeoPoint;
import com.dorbevan.ailbs.bean.PoiInfo;
import com.dorbevan.carrobot.amap.LocationManager2;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseTrafficInfo {
	private SearchType searchType;
	private GeoPoint location; 

	/**
	 * The position is captured once, here. With no current POI, location stays null and toJson
	 * leaves out longitude, latitude and city.
	 */
	public BaseTrafficInfo(SearchType searchType){
		this.searchType = searchType;
		PoiInfo poiInfo = LocationManager2.getInstance().getCurrentPoi();
		if (poiInfo != null){
			location = poiInfo.getPoint();
		}
	}

	public JSONObject toJson(){
        JSONObject json = new JSONObject();
        try {
            json.put("searchType", searchType.getValue());
            if(location != null){
            	json.put("longitude", String.valueOf(location.getLongitude()));
            	json.put("latitude", String.valueOf(location.getLatitude()));
				// String.valueOf turns a null city name into the text "null".
				json.put("cityName",String.valueOf(location.getCityName()));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
	}
	
	@Override
	public String toString() {
		// Rebuilds the JSON on every call. Logging an info therefore runs the subclass toJson and
		// its debug log.
		return toJson().toString();
	}

	/**
	 * Each constant carries the wire string sent as searchType. For example, FRONT is sent as
	 * "AHEAD".
	 */
	public enum SearchType {
		POINT("POSITION"),
		ROAD("ROAD"),
		FRONT("AHEAD"),
		GOTOPOINT("DEST");
		
		String value;
		
		SearchType(String type){
			this.value = type;
		}

		public String getValue() {
			return value;
		}
	}
}
