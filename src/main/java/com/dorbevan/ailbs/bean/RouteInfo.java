/*
 * Holds one planned route: totals for length, time and toll cost, the ordered RouteSteps with
 * their points and sections, the start and end places, the strategy and the traffic statuses.
 * getLonlatList builds the flattened coordinate list lazily from the steps and caches it, and
 * getBounds scans that list for the bounding box. Equality looks only at time, length and toll
 * cost.
 */
package com.dorbevan.ailbs.bean;

import com.dorbevan.ailbs.route.base.RouteStrategy;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class RouteInfo extends BaseInfo {

    private int allLength;
    private int allTime;
    private int tollCost;
    /**
     * Created here and then only appended to by setRouteSteps, never replaced.
     */
    private List<RouteStep> routeSteps = new ArrayList<>();
    /**
     * Null until getLonlatList first runs; after that it is cached, so steps added later are not
     * reflected.
     */
    private List<GeoPoint> lonlatList;
    private PoiInfo startPoiInfo;
    private PoiInfo endPoiInfo;
    private RouteStrategy strategy;
    private List<TrafficStatus> trafficStatuses = new ArrayList<>();
    private int stepCount;

    public RouteInfo() {
    }
    
    /**
     * Steps are appended to this object's own list, but the RouteStep objects themselves are
     * shared. The traffic status list, both PoiInfo objects and the strategy are shared by
     * reference. lonlatList stays null and is rebuilt from the copied steps, and stepCount stays
     * 0.
     */
    public RouteInfo(RouteInfo info) {
    	this.setAllLength(info.getAllLength());
    	this.setName(info.getName());
    	this.setRouteSteps(info.getRouteSteps());
    	this.setTrafficStatuses(info.getTrafficStatuses());
    	this.setTollCost(info.getTollCost());
    	this.setAllTime(info.getAllTime());
    	this.setEndPoiInfo(info.getEndPoiInfo());
    	this.setStartPoiInfo(info.getStartPoiInfo());
    	this.setStrategy(info.getStrategy());
    }

    @Override
    public JSONObject toJson() {
        return null;
    }

    @Override
    public void fromJson(String data) {
    }

    public RouteStrategy getStrategy() {
		return strategy;
	}

	public void setStrategy(RouteStrategy strategy) {
		this.strategy = strategy;
	}

	public int getAllLength() {
        return allLength;
    }

    public void setAllLength(int allLength) {
        this.allLength = allLength;
    }

    public int getAllTime() {
        return allTime;
    }

    public void setAllTime(int allTime) {
        this.allTime = allTime;
    }

    public int getTollCost() {
        return tollCost;
    }

    public void setTollCost(int tollCost) {
        this.tollCost = tollCost;
    }

    public PoiInfo getStartPoiInfo() {
        return startPoiInfo;
    }

    public void setStartPoiInfo(PoiInfo startPoiInfo) {
        this.startPoiInfo = startPoiInfo;
    }

    public PoiInfo getEndPoiInfo() {
        return endPoiInfo;
    }

    public void setEndPoiInfo(PoiInfo endPoiInfo) {
        this.endPoiInfo = endPoiInfo;
    }
    
    public String getStragegyTitle() {
        return RouteStrategy.getRouteSearchStrategyDescrption(strategy);
    }

    public List<RouteStep> getRouteSteps() {
        return routeSteps;
    }

    public void setRouteSteps(List<RouteStep> routeSteps) {
        // Appends rather than replaces, so calling it twice keeps both lists' steps; a null
        // argument makes addAll throw NullPointerException.
        this.routeSteps.addAll(routeSteps);
    }

    public List<TrafficStatus> getTrafficStatuses() {
        return this.trafficStatuses;
    }

    public void setTrafficStatuses(List<TrafficStatus> list) {
        // Stores the caller's list itself, replacing the initial empty list.
        trafficStatuses = list;
    }

    public List<GeoPoint> getLonlatList() {
        if (lonlatList == null) {
            lonlatList = new ArrayList<>();
            // Concatenates the points of each step in step order.
            for (RouteStep step : routeSteps) {
                lonlatList.addAll(step.getPoints());
            }
        }
        return lonlatList;
    }
    
    public void setStepCount(int stepCount) {
        this.stepCount = stepCount;
    }

    public int getStepCount() {
      return stepCount;
    }

    @Override
    public boolean equals(Object o) {
        boolean flag = this == o;
        if (!flag && o != null && o instanceof RouteInfo) {
            RouteInfo info = (RouteInfo) o;
            // Name, steps and endpoints are not compared, so two distinct routes with the same
            // three totals are equal.
            flag = this.getAllTime() == info.getAllTime()
                    && this.getAllLength() == info.getAllLength()
                    && this.getTollCost() == info.getTollCost();
        }
        return flag;

    }

    public int getPathRetainDistance() {
        return getAllLength();
    }
    
    public Bounds getBounds() {
		// Longitude serves as X and latitude as Y. The extremes start at opposite limits so that
		// the first point sets all four. With no points, the north-east corner stays at
		// -Double.MAX_VALUE and the south-west corner at Double.MAX_VALUE.
		double minX = Double.MAX_VALUE;
		double minY = Double.MAX_VALUE;
		double maxX = -Double.MAX_VALUE;
		double maxY = -Double.MAX_VALUE;
		for (GeoPoint point : getLonlatList()) {
			if (point.getLongitude() < minX) minX = point.getLongitude();
			if (point.getLatitude() < minY) minY = point.getLatitude();
			if (point.getLongitude() > maxX) maxX = point.getLongitude();
			if (point.getLatitude() > maxY) maxY = point.getLatitude();
		}
		// Example: points (116.3, 39.9) and (116.5, 39.8) give north-east (116.5, 39.9) and
		// south-west (116.3, 39.8), since GeoPoint takes longitude first.
		return new Bounds(new GeoPoint(maxX, maxY), new GeoPoint(minX, minY));
	}

    /**
     * One instruction-level step of a route whose points feed getLonlatList; its fields are
     * package-visible.
     */
    public static class RouteStep {
        String instruction; 	// 路线步骤指示
        int distance;			// 路线长度
        List<GeoPoint> points = new ArrayList<>();	// 路线坐标点
        List<RouteSection> sections = new ArrayList<>();
		List<TrafficStatus> trafficStatuses;

        public String getInstruction() {
            return instruction;
        }

        public void setInstruction(String instruction) {
            this.instruction = instruction;
        }

        public int getDistance() {
            return distance;
        }

        public void setDistance(int distance) {
            this.distance = distance;
        }

        public List<GeoPoint> getPoints() {
            return points;
        }

        public void addPoints(List<GeoPoint> points) {
            this.points.addAll(points);
        }
        
        public List<RouteSection> getSections() {
			return sections;
		}

		public void addSections(List<RouteSection> list) {
			this.sections.addAll(list);
		}
		
		public void addTrafficStatus(TrafficStatus status) {
			// The list is created with the first status, so it stays null for a step that never
			// receives one.
			if (trafficStatuses == null) trafficStatuses = new ArrayList<>();
			trafficStatuses.add(status);
		}
    }
    
    /**
     * A piece of a step along one road, with its own points, length, time and traffic-light flag;
     * length, time and the flag have setters but no getters here.
     */
    public static class RouteSection {
    	List<GeoPoint> points = new ArrayList<>();
    	String roadName;
    	int length;
    	int time;
    	boolean trafficLights;
    	
    	public List<GeoPoint> getPoints() {
			return points;
		}
    	
    	public void addPoints(List<GeoPoint> points) {
    		this.points.addAll(points);
    	}
    	
    	public void setLength(int length) {
    		this.length = length;
    	}
    	
    	public void setTime(int time) {
    		this.time = time;
    	}
    	
    	public String getRoadName() {
			return roadName;
		}

		public void setRoadName(String roadName) {
			this.roadName = roadName;
		}

		public void setTrafficLights(boolean trafficLights) {
			this.trafficLights = trafficLights;
		}
    }

}
