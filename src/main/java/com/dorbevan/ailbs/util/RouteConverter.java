/*
 * Turns an AMap navigation path into the app's route beans. Request endpoints and path totals are
 * copied, each step and each of its links become RouteStep and RouteSection objects with GeoPoint
 * lists, and traffic statuses read from the AMapNavi instance are attached. toNaviInfo and
 * toRouteInfo share fillRouteSteps, which accepts NaviInfo only because NaviInfo is a RouteInfo
 * subtype. applyTrafficStatuses is a separate pass that splits status lengths across steps already
 * built, so it must run after the steps are set.
 */
package com.dorbevan.ailbs.util;

import android.text.TextUtils;

import com.amap.api.navi.AMapNavi;
import com.amap.api.navi.model.AMapNaviLink;
import com.amap.api.navi.model.AMapNaviPath;
import com.amap.api.navi.model.AMapNaviStep;
import com.amap.api.navi.model.AMapTrafficStatus;
import com.amap.api.navi.model.NaviLatLng;
import com.dorbevan.ailbs.LbsManager;
import com.dorbevan.ailbs.bean.GeoPoint;
import com.dorbevan.ailbs.bean.RouteInfo;
import com.dorbevan.ailbs.bean.RouteInfo.RouteSection;
import com.dorbevan.ailbs.bean.RouteInfo.RouteStep;
import com.dorbevan.ailbs.bean.RoadSegment;
import com.dorbevan.ailbs.bean.TrafficStatus;
import com.dorbevan.ailbs.navi.bean.NaviInfo;
import com.dorbevan.ailbs.navi.request.RoutePlanRequest;
import com.dorbevan.ailbs.route.request.RouteRequest;
import com.dorbevan.ailbs.route.base.RouteStrategy;

import java.util.ArrayList;
import java.util.List;

public class RouteConverter {
	/**
	 * Like toRouteInfo, but takes the strategy directly from the plan request instead of casting
	 * the request's current round.
	 */
	public static NaviInfo toNaviInfo(RoutePlanRequest request, AMapNaviPath path) {
		NaviInfo routeInfo = new NaviInfo();
		routeInfo.setStartPoiInfo(request.getStart());
		routeInfo.setEndPoiInfo(request.getEnd());
		routeInfo.setStrategy(request.getStrategy());
		
		routeInfo.setAllLength(path.getAllLength());
		routeInfo.setAllTime(path.getAllTime());
		routeInfo.setTollCost(path.getTollCost());
		routeInfo.setStepCount(path.getStepsCount());
		
		fillRouteSteps(routeInfo, path);
		
		return routeInfo;
	}
	
	public static RouteInfo toRouteInfo(RouteRequest request, AMapNaviPath path) {
		RouteInfo routeInfo = new RouteInfo();
		routeInfo.setStartPoiInfo(request.getStart());
		routeInfo.setEndPoiInfo(request.getEnd());
		// The strategy of the round that produced this path.
		routeInfo.setStrategy((RouteStrategy) request.getCurrent());
		
		routeInfo.setAllLength(path.getAllLength());
		routeInfo.setAllTime(path.getAllTime());
		routeInfo.setTollCost(path.getTollCost());
		routeInfo.setStepCount(path.getStepsCount());
		
		fillRouteSteps(routeInfo, path);
		
		return routeInfo;
	}
	
	private static void fillRouteSteps(RouteInfo routeInfo, AMapNaviPath path) {
		// If the path has no step list, route steps stay unset, but traffic statuses below are
		// still attached.
		List<AMapNaviStep> aSteps = path.getSteps();
		
		if(aSteps != null) {
			List<RouteStep> steps = new ArrayList<RouteInfo.RouteStep>();
			
			for (AMapNaviStep s : aSteps) {
				List<NaviLatLng> coords = s.getCoords();
				List<GeoPoint> points = new ArrayList<GeoPoint>();
				for (NaviLatLng ll : coords) {
					// GeoPoint's constructor takes longitude before latitude, here and for the
					// link points below.
					points.add(new GeoPoint(ll.getLongitude(), ll.getLatitude()));
				}
				
				RouteStep step = new RouteStep();
				step.addPoints(points);
				step.setDistance(s.getLength());
				// The instruction is the first link's road name with any entrance/exit suffix
				// removed, and it later becomes the name of each traffic segment.
				step.setInstruction(cleanRoadName(s));

				steps.add(step);
				
				List<AMapNaviLink> links = s.getLinks();
				List<RouteSection> sections = new ArrayList<RouteSection>();
				for (AMapNaviLink l : links) {
					List<NaviLatLng> lcoords = l.getCoords();
					List<GeoPoint> lpoints = new ArrayList<GeoPoint>();
					for (NaviLatLng ll : lcoords) {
						lpoints.add(new GeoPoint(ll.getLongitude(), ll.getLatitude()));
					}
					
					RouteSection section = new RouteSection();
					section.setRoadName(l.getRoadName());
					section.setLength(l.getLength());
					section.setTime(l.getTime());
					section.setTrafficLights(l.getTrafficLights());
					section.addPoints(lpoints);
					
					sections.add(section);
				}
				// The step was already added to the list above, but sections go onto the same
				// object, so this order is harmless.
				step.addSections(sections);
			}
			
			routeInfo.setRouteSteps(steps);
		}
		
		routeInfo.setTrafficStatuses(buildTrafficStatuses(path));
	}
	
	public static List<TrafficStatus> buildTrafficStatuses(AMapNaviPath path) {
		List<TrafficStatus> statuses = new ArrayList<TrafficStatus>();
		AMapNavi aNavi = AMapNavi.getInstance(LbsManager.getInstance().getContext());
		// Statuses are read from the shared AMapNavi instance, from offset 0 over the full length
		// of this path.
		List<AMapTrafficStatus> aStatuses = aNavi.getTrafficStatuses(0, path.getAllLength());
		if(aStatuses != null) {
			for (AMapTrafficStatus s : aStatuses) {
				TrafficStatus status = new TrafficStatus();
				
				status.setLength(s.getLength());
				// The AMap status code is used as an ordinal into TrafficStatus.Status, so it must
				// fall within that enum's range or the array lookup throws.
				status.setStatus(TrafficStatus.Status.values()[s.getStatus()]);
				statuses.add(status);
			}
		}
		return statuses;
	}

    // strips a trailing "entrance"/"exit" suffix from the first link's road name
    private static String cleanRoadName(AMapNaviStep step) {
        // Requires at least one link, because get(0) throws on an empty list. An empty or null
        // road name is returned unchanged.
        AMapNaviLink link = step.getLinks().get(0);
        String roadName = link.getRoadName();
        if(!TextUtils.isEmpty(roadName) && (roadName.endsWith("入口") || roadName.endsWith("出口"))) {
            // Both suffixes are two characters, so dropping the last two leaves the bare road
            // name.
            roadName = roadName.substring(0, roadName.length() - 2);
        }

        return roadName;
    }

	// distributes traffic status lengths over the route steps, carrying the remainder of a status into the next step
	public static void applyTrafficStatuses(RouteInfo routeInfo, List<TrafficStatus> statuses) {
		// leftLength is the still-unassigned length of status i carried over from the previous
		// step, and i is the index of the next status to draw from.
		int leftLength = 0;
		int i = 0;
		for (RouteStep step : routeInfo.getRouteSteps()) {
			int stepLengthLeft = step.getDistance();
			// Worked example with steps 100 and 50 and statuses 80 and 70: step one takes all 80
			// of status 0 and 20 of status 1, leaving leftLength 50 with i = 1. Step two then
			// takes those 50 here, i becomes 2, and leftLength returns to 0.
			if(leftLength > 0) {
				// If the carried length is longer than the whole step, the entire step belongs to
				// status i and the rest carries on to the next step.
				if(stepLengthLeft < leftLength) {
					RoadSegment segment = new RoadSegment();
					segment.setName(step.getInstruction());
					segment.setLength(stepLengthLeft);
					TrafficStatus status = statuses.get(i);
					status.addSegment(segment);
					step.addTrafficStatus(status);
					leftLength -= stepLengthLeft;
					continue;
				}
				else {
					RoadSegment segment = new RoadSegment();
					segment.setName(step.getInstruction());
					segment.setLength(leftLength);
					TrafficStatus status = statuses.get(i);
					status.addSegment(segment);
					step.addTrafficStatus(status);
					stepLengthLeft -= leftLength;
					i++;
					// An exact fit ends this step; otherwise the remainder of the step is filled
					// from status i onward in the loop below.
					if(stepLengthLeft == 0) {
						leftLength = 0;
						continue;
					}
				}
			}
			
			int j = i;
			for (; j < statuses.size(); j++) {
				TrafficStatus status = statuses.get(j);
				// A status shorter than what remains of the step is used up entirely, and the scan
				// moves on to the next status.
				if(stepLengthLeft > status.getLength()) {
					RoadSegment segment = new RoadSegment();
					segment.setName(step.getInstruction());
					segment.setLength(status.getLength());
					status.addSegment(segment);
					step.addTrafficStatus(status);
					stepLengthLeft -= status.getLength();
					leftLength = 0;
				}
				else {
					if(stepLengthLeft == status.getLength()) {
						RoadSegment segment = new RoadSegment();
						segment.setName(step.getInstruction());
						segment.setLength(status.getLength());
						status.addSegment(segment);
						step.addTrafficStatus(status);
						leftLength = 0;
						i = j + 1;
						break;
					}
					else {
						RoadSegment segment = new RoadSegment();
						segment.setName(step.getInstruction());
						segment.setLength(stepLengthLeft);
						status.addSegment(segment);
						step.addTrafficStatus(status);
						// The status runs past this step, so its unused length is carried forward
						// and i stays on it.
						leftLength = status.getLength() - stepLengthLeft;
						i = j;
						break;
					}
				}
			}
		}
	}
}
