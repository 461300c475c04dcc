/*
 * Answers a traffic question by one of two paths and reports to a TrafficQueryListener. A
 * GotoPointTrafficInfo runs a local route search from the current position to its destination.
 * Every other request is sent as its toJson body to the server. On the local path the routes are
 * wrapped, filtered and the first one kept; its strategy is saved to preferences and its
 * congestion is summarized into a spoken sentence from string resources. Both paths finish with
 * onSuccess(status, message, payload) or onFailure(errorCode). The local path also writes the
 * static SetLimitCarView.isNavigating flag.
 */
package com.dorbevan.carrobot.traffic;

import android.content.res.Resources;
import android.text.TextUtils;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.aibase.common.UnitConversionUtil;
import com.dorbevan.aibase.common.logger.LogLevel;
import com.dorbevan.aibase.http.http.HttpTrigger;
import com.dorbevan.aibase.http.http.ResponseHandler;
import com.dorbevan.ailbs.base.QueryOption;
import com.dorbevan.ailbs.base.QueryResult;
import com.dorbevan.ailbs.base.QuerySource;
import com.dorbevan.ailbs.base.callback.ResultCallback;
import com.dorbevan.ailbs.bean.PoiInfo;
import com.dorbevan.ailbs.bean.RoadSegment;
import com.dorbevan.ailbs.bean.RouteInfo;
import com.dorbevan.ailbs.bean.TrafficStatus;
import com.dorbevan.ailbs.util.RouteConverter;
import com.dorbevan.ailbs.route.RouteSearchEntry;
import com.dorbevan.ailbs.route.request.RouteRequest;
import com.dorbevan.ailbs.route.base.RouteStrategy;
import com.dorbevan.ailbs.route.result.RouteResult;
import com.dorbevan.carrobot.LauncherApplication;
import com.dorbevan.carrobot.R;
import com.dorbevan.carrobot.amap.LocationManager2;
import com.dorbevan.carrobot.model.MapRouteInfo;
import com.dorbevan.carrobot.navigation.route.RouteUtils;
import com.dorbevan.carrobot.server.request.TrafficRequest;
import com.dorbevan.carrobot.server.response.TrafficResponse;
import com.dorbevan.carrobot.traffic.bean.BaseTrafficInfo;
import com.dorbevan.carrobot.traffic.bean.GotoPointTrafficInfo;
import com.dorbevan.carrobot.ui.set.SetLimitCarView;
import com.dorbevan.util.PrefHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class TrafficQuery
{
	/**
	 * Dispatch is by runtime type only. Any info that is not a GotoPointTrafficInfo goes to the
	 * server, and so does a null info, because instanceof is false for null.
	 */
	public static void query(BaseTrafficInfo trafficInfo, final TrafficQueryListener listener)
	{
		AILog.d("TrafficQuery", "query, info:" + trafficInfo + " ,listener:" + listener, LogLevel.RELEASE);

		if (trafficInfo instanceof GotoPointTrafficInfo)
		{
			AILog.d("TrafficQuery", "local query", LogLevel.RELEASE);
			queryLocal(trafficInfo, listener);
		}
		else
		{
			AILog.d("TrafficQuery", "server query", LogLevel.RELEASE);
			queryServer(trafficInfo, listener);
		}
	}

	/**
	 * Expects a GotoPointTrafficInfo and throws ClassCastException for anything else; query only
	 * calls it after the instanceof check. The start point is read from LocationManager2 now, not
	 * from the position captured when the info was built.
	 */
	private static void queryLocal(BaseTrafficInfo info, final TrafficQueryListener listener)
	{
		GotoPointTrafficInfo gotoPointTrafficInfo = (GotoPointTrafficInfo) info;
		PoiInfo dest = gotoPointTrafficInfo.getDestination();
		PoiInfo start = LocationManager2.getInstance().getCurrentPoi();
		RouteRequest routeSearchOption = new RouteRequest();
		routeSearchOption.setStart(start);
		routeSearchOption.setEnd(dest);
		// Both strategies are requested in one search. The route kept later is simply the first
		// one left after filtering.
		routeSearchOption.setStrategies(
				new RouteStrategy[] {
						RouteStrategy.DrivingDefault, RouteStrategy.AvoidCongestionAndFast
		});

		//设置限行车牌
		if (PrefHelper.isLimitStateOn(LauncherApplication.getContext())) {
			// A plate is added only when the limit setting is on and a number is stored. In that
			// case the static isNavigating flag is set to true, and nothing in this class sets it
			// back.
			String limitNumber = PrefHelper.getLimitNumber(LauncherApplication.getContext());
			if (!TextUtils.isEmpty(limitNumber)) {
				routeSearchOption.setCarNumber(limitNumber);
				SetLimitCarView.isNavigating = true;
			}
		}
		AILog.d("TrafficQuery","routeSearchOption:"+routeSearchOption);
		RouteSearchEntry.searchNaviRoute(routeSearchOption, new ResultCallback() {
			@Override
			public void onSuccess(QueryOption options, QueryResult result) {
				RouteResult routeResult = (RouteResult) result;
				List<RouteInfo> routeInfos = routeResult.getRoutes();
				AILog.d("TrafficQuery", "parserTrafficResponse: " + routeInfos, LogLevel.RELEASE);

				//转换为MapRouteInfo
				List<MapRouteInfo> mapRouteInfos = new ArrayList<MapRouteInfo>();
				// Each RouteInfo is wrapped so it can be filtered. The wrapper is still passed to
				// parseTrafficResponse as a RouteInfo.
				for (RouteInfo info : routeInfos) {
					MapRouteInfo mapRouteInfo = new MapRouteInfo(info);
					mapRouteInfos.add(mapRouteInfo);
				}
				//过滤
				mapRouteInfos = RouteUtils.getInstance().filterRoutes(
						LauncherApplication.getContext(), mapRouteInfos);
				// An empty list after filtering is reported as onFailure(-1). That code comes from
				// here, not from the search service.
				if (mapRouteInfos.size() > 0) {
					MapRouteInfo mapRouteInfo = mapRouteInfos.get(0);
					AILog.d("TrafficQuery", "query, onSuccess: " + mapRouteInfo.getStrategy(), LogLevel.RELEASE);
					PrefHelper.setRouteStrategy(LauncherApplication.getContext(),
							mapRouteInfo.getStrategy().ordinal());

					if (listener != null) {
						// Local success always reports status 2000, and the payload is a
						// MapRouteInfo. The server path passes a TrafficResponse instead, so
						// listeners must check the payload type.
						listener.onSuccess(2000, parseTrafficResponse(mapRouteInfo), mapRouteInfo);
					}
				} else {
					if (listener != null) {
						listener.onFailure(-1);
					}
				}
			}

			@Override
			public void onFailure(QueryOption options, int errorCode, String errMsg) {
				AILog.d("TrafficQuery", "query, onError: errorCode:" + errorCode + " , errMsg:" + errMsg, LogLevel.RELEASE);
				if (listener != null) {
					// Search errors are forwarded with the service's own code.
					listener.onFailure(errorCode);
				}
			}
		}, QuerySource.AMAP);
	}

	/**
	 * The request body is whatever the concrete subclass's toJson produces. The search type and
	 * the subclass's extra fields decide what the server receives.
	 */
	private static void queryServer(BaseTrafficInfo info, final TrafficQueryListener listener)
	{
		JSONObject jsonObject = info.toJson();
		TrafficRequest request = new TrafficRequest();
		request.setBody(jsonObject);
		HttpTrigger.sendInNoneUIThread(
			request, new ResponseHandler()
			{

				// Only onSuccess calls this, after casting the untyped result. The isFromCache
				// flag is ignored.
				public void onTrafficResponse(final TrafficResponse response, boolean isFromCache)
				{
					AILog.d("TrafficQuery", "query, onSuccess:" + response, LogLevel.RELEASE);
					if (listener != null)
					{
						// The service status is passed through from the response, and the message
						// is its overview text.
						listener.onSuccess(response.getServiceStatus(), getServerMessage(response), response);
					}
				}

				@Override
				public void onSuccess(Object obj, boolean isFromCache) {
					onTrafficResponse((TrafficResponse)obj,isFromCache);
				}

				@Override
				public void onFailure(final int errorCode)
				{
					AILog.d("TrafficQuery", "query, onFailure: errorCode:" + errorCode, LogLevel.RELEASE);
					if (listener != null)
					{
						listener.onFailure(errorCode);
					}
				}
			});
	}

	private static String getServerMessage(TrafficResponse response)
	{
		// Starts as an empty string, so a null response yields "" rather than a null message.
		String result = "";
		if (response != null)
		{
			result = response.getOverview();
		}
		return result;
	}

	/**
	 * Builds the spoken summary by adding up the lengths per status. SLOW adds to the slow total.
	 * BAD and WORST add to the jam total and to per-road jam lengths. Any other status is ignored.
	 * If the status list is null, the "not found" text is returned.
	 */
	private static String parseTrafficResponse(RouteInfo routeInfo)
	{
		Resources resources = LauncherApplication.getContext().getResources();
		String result = resources.getString(R.string.traffic_notfount);
		int totalJamLength = 0;
		int totalSlowLength = 0;
		List<TrafficStatus> trafficList = routeInfo.getTrafficStatuses();

		if (trafficList == null)
		{
			AILog.e("TrafficQuery", "parserTrafficResponse, trafficList is empty", LogLevel.RELEASE);
		}
		else
		{
			RouteConverter.applyTrafficStatuses(routeInfo,trafficList);
			// Merges jam segments by road name. For example, segments A 300, B 200 and A 150 give
			// A=450 and B=200.
			Map<String,Integer> jamNameMap = new HashMap<>();
			for (TrafficStatus trafficStatus : trafficList)
			{
				TrafficStatus.Status status = trafficStatus.getStatus();
				List<RoadSegment> simpleRoadInfos = trafficStatus.getSegments();
				AILog.e("TrafficQuery", "status:" + status+" ,length:"+trafficStatus.getLength());
				if (TrafficStatus.Status.SLOW == status)
				{
					totalSlowLength += trafficStatus.getLength();
				}
				else if (TrafficStatus.Status.BAD == status || TrafficStatus.Status.WORST == status)
				{
					if(simpleRoadInfos != null){
						AILog.e("TrafficQuery", "simpleRoadInfos:"+ simpleRoadInfos);
						for(RoadSegment roadInfo : simpleRoadInfos){
							String roadName = roadInfo.getName();
							int jamLength = roadInfo.getLength();
							// Segments with an empty name or a non-positive length are left out of
							// the road list. They still count through the status length added
							// below.
							if (!TextUtils.isEmpty(roadName) && jamLength > 0) {
								if(jamNameMap.containsKey(roadName)){
									jamLength += jamNameMap.get(roadName);
								}
								jamNameMap.put(roadName,jamLength);
							}
						}
					}
					// The jam total uses the whole status length, not the sum of its named
					// segments, so the two can differ.
					totalJamLength += trafficStatus.getLength();
				}
			}

			// HashMap iteration order is unspecified, so the order of roads in the text can vary.
			// Every entry, including the last, is followed by a full-width comma.
			Iterator<Map.Entry<String, Integer>> roadIterator = jamNameMap.entrySet().iterator();
			StringBuffer jamRoadText = new StringBuffer();
			while (roadIterator.hasNext()) {
				Map.Entry<String, Integer> roadEntry = roadIterator.next();
				jamRoadText.append(resources.getString(R.string.gotopoint_traffic_jam_format, roadEntry.getKey(), UnitConversionUtil.formatMeterToCnStr(roadEntry.getValue()))).append("，");
			}
			jamNameMap.clear();
			// Both totals above zero pick the jam-and-slow sentence with road names. Jam alone
			// picks the jam sentence with road names, and slow alone picks the slow sentence with
			// no names. Zero for both picks the good-traffic sentence. For example, jam 800 and
			// slow 0 take the second branch.
			if (totalJamLength > 0 && totalSlowLength > 0)
			{
				result = resources.getString(R.string.gotopoint_traffic_success_jam_slow_format
								,UnitConversionUtil.formatMeterToCnStr(totalJamLength)
								,UnitConversionUtil.formatMeterToCnStr(totalSlowLength)
								,jamRoadText.toString());
			}
			else if (totalJamLength > 0)
			{
				result = resources.getString(R.string.gotopoint_traffic_success_jam_format
						, UnitConversionUtil.formatMeterToCnStr(totalJamLength),jamRoadText.toString());
			}
			else if (totalSlowLength > 0)
			{
				result = resources.getString(R.string.gotopoint_traffic_success_slow_format
						,UnitConversionUtil.formatMeterToCnStr(totalSlowLength));
			}
			else
			{
				result = resources.getString(R.string.gotopoint_traffic_good);
			}
			AILog.e("TrafficQuery", "parserTrafficResponse, totalJamLength:"+ totalJamLength +" , totalSlowLength:"+totalSlowLength, LogLevel.RELEASE);
		}
		return result;
	}

}
