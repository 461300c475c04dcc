/*
 * Draws a route on an AMap as polylines split by traffic status, with the part already driven kept
 * as its own segment. showRoute must run first: it stores the route, converts its points to LatLng
 * and passes start, end and point count to the base class. refreshLines then builds segments once,
 * through drawTraffic and buildSegments, and afterwards only recolors them. The passed length is
 * the total length minus startOffset. Segment list, markers, linesBuilt, speed and styling come
 * from BaseRouteOverlay.
 */
package com.dorbevan.carrobot.map.route;

import android.content.Context;

import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.dorbevan.aibase.common.AILog;
import com.dorbevan.ailbs.bean.Bounds;
import com.dorbevan.ailbs.bean.GeoPoint;
import com.dorbevan.ailbs.bean.RouteInfo;
import com.dorbevan.ailbs.bean.TilePoint;
import com.dorbevan.ailbs.bean.TrafficStatus;
import com.dorbevan.carrobot.amap.geometry.GeoUtils;
import com.dorbevan.carrobot.ui.navigation.ExtendsAMapView;

import java.util.ArrayList;
import java.util.List;

/**
 * 路径绘制工具类
 */
public class RouteOverlay extends BaseRouteOverlay {
    private AMap aMap;
    private RouteInfo route = null;
    /**
     * Remaining distance; buildSegments derives the passed length from it. For example, total 5000
     * and offset 1200 give 3800 passed. Zero or a negative value means nothing has been passed.
     */
    private int startOffset; // 剩余路程距离

    /**
     * Route points in LatLng form, shared by drawTraffic and buildSegments; null until showRoute
     * sees a non-null coordinate list.
     */
    private List<LatLng> routeLatLngs;
    private Context context;

    public RouteOverlay(ExtendsAMapView view, Context ctx) {
        super(view, ctx);
        aMap = view.getMap();
        this.context = ctx;
        // Size is read once, at construction, so a later resize of the view does not update it.
        viewWidth = view.getWidth();
        viewHeight = view.getHeight() - 35;
    }

    public void showRoute(RouteInfo route, boolean set_New_route) {
        this.route = route;
        if (this.route != null) {
            List<GeoPoint> coords = route.getLonlatList();
            if (coords != null) {
                AILog.d("CustomAmapRouteOverLay", "CoordListSize:" + coords.size());
                routeLatLngs = convertPoints(coords);
                // The point count and the null argument go to the base class together with the
                // new-route flag.
                super.setRoute(this.route.getStartPoiInfo().getPoint(), this.route.getEndPoiInfo().getPoint(), routeLatLngs.size(), null, set_New_route);
            }
        }
    }

    /**
     * zIndex 2 puts the highlighted route above unhighlighted ones. Markers show only when
     * highlighted and showMarker is true. Once built, existing segments are only recolored;
     * otherwise they are rebuilt from the traffic statuses.
     */
    @Override
    public void refreshLines(boolean highlight, boolean showMarker) {
        // If refreshLines runs before showRoute, route is null, and the catch below swallows the
        // resulting exception when lines are not yet built.
        long t1 = System.currentTimeMillis();
        highlighted = highlight;
        zIndex = highlighted ? 2 : 1;

        if (highlighted) {
            if (startMarker != null) startMarker.setVisible(showMarker);
            if (destMarker != null) destMarker.setVisible(showMarker);
        } else {
            if (startMarker != null) startMarker.setVisible(false);
            if (destMarker != null) destMarker.setVisible(false);
        }

        try {
            // 重绘polyline
            if (linesBuilt) {
                if (highlighted) {
                    colorByStatus();
                } else {
                    colorPassed();
                }
            } else {
                final int totalLength = route.getAllLength();
                int currentPassedLength = 0;
                // A positive offset turns into a passed length, for example 5000 - 1200 = 3800.
                if (startOffset > 0) {
                    currentPassedLength = totalLength - startOffset;
                }
                if (currentPassedLength == 0 && route.getTrafficStatuses() != null) {
                    List<TrafficStatus> roadConditions = route.getTrafficStatuses();
                    drawTraffic(roadConditions, totalLength);
                } else {
                    List<TrafficStatus> roadConditions = route.getTrafficStatuses();
                    drawTraffic(roadConditions, totalLength);
                }
            }
            AILog.d("maptrix", "time=" + (System.currentTimeMillis() - t1));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void setStartOffset(int startOffset) {
        this.startOffset = startOffset;
    }

    private void drawTraffic(List<TrafficStatus> roadConditions, final int totalLength) {
        long t2 = System.currentTimeMillis();
        // With no points nothing is drawn; the end marker is hidden and the listener is still
        // notified.
        if (routeLatLngs == null || routeLatLngs.size() <= 0) {

            cancelAnimation();
            return;
        }

        // Without traffic data the whole route becomes one status-0 segment.
        if (roadConditions == null || roadConditions.size() <= 0) {
            AILog.d("CustomAmapRouteOverLay", "no traffic");
            Segment seg = addSegment(0, routeLatLngs);
            if (seg.line != null)
                segments.add(seg);
        } else {
            clearPolylines();
            buildSegments(roadConditions, totalLength);
        }

        linesBuilt = true;

        // Routes longer than 100000, or a non-positive speed, skip the animation and get their
        // final colors at once.
        if (totalLength > 100000) {
            AILog.d("CustomAmapRouteOverLay", "too long");
            clearColors();
        } else if (speed <= 0) {
            AILog.d("CustomAmapRouteOverLay", "no need anim");
            clearColors();
        } else {
            startAnimation();
        }
    }

    /**
     * Applies the final colors for the current highlight state, then ends the animation. It is
     * used after building and from stopAnimation.
     */
    private void clearColors() {
        AILog.d("CustomAmapRouteOverLay", "no need anim");
        if (highlighted) {
            colorByStatus();
        } else { // 变灰
            colorPassed();
        }
        cancelAnimation();
    }

    private void cancelAnimation() {
        if (endMarker != null)
            endMarker.setVisible(false);
        notifyListener();
    }

    /**
     * Walks the points, keeping sumLength as the distance since the last cut and currentDistance
     * as the distance up to that cut. Points before the passed length go into a status -1 segment;
     * the remaining points are cut into one segment per TrafficStatus.
     */
    private void buildSegments(List<TrafficStatus> roadConditions, final int totalLength) {
        long t3 = System.currentTimeMillis();
        final int DIST_MAX = 100000;
        ArrayList<LatLng> trafficPoints = new ArrayList<LatLng>();// 用于保存不同交通状况路段
        boolean cacheLastOne = false;
        float sumLength = 0;
        int roadConditionIndex = 0;
        LatLng lastLatLng = routeLatLngs.get(0);
        float currentDistance = 0;
        LatLng currLatLng = lastLatLng;
        float currDist = 0;
        int currentPassedLength = 0;
        if (startOffset > 0) {
            currentPassedLength = totalLength - startOffset;
        }
        for (int i = 0; i < routeLatLngs.size(); i++) {
            currLatLng = routeLatLngs.get(i);
            currDist = AMapUtils.calculateLineDistance(lastLatLng, currLatLng);
            sumLength += currDist;

            if (currentDistance < currentPassedLength) {
                // 画并列的两个路段，一个是走过的，一个是没走的
                if (currentDistance + sumLength > currentPassedLength) {
                    // Overshoot past the passed length. For example, passed 3800, currentDistance
                    // 3700 and sumLength 150 give 50. This value and both points, in tile
                    // coordinates, go to GeoUtils.retreatPoint to get the split point.
                    int thisDist = (int) (currentDistance + sumLength - currentPassedLength);
                    if (thisDist > 0) {
                        if (trafficPoints.size() > 0) {
                            LatLng prev = trafficPoints.get(trafficPoints.size() - 1);
                            TilePoint a = new GeoPoint(prev.longitude, prev.latitude).toTilePoint();
                            TilePoint b = new GeoPoint(currLatLng.longitude, currLatLng.latitude).toTilePoint();
                            TilePoint p = GeoUtils.retreatPoint(a.tileX, a.tileY, b.tileX, b.tileY, thisDist);
                            if (p != null) {
                                GeoPoint newP = p.toGeoPoint();
                                trafficPoints.add(new LatLng(newP.getLatitude(), newP.getLongitude()));
                            }
                        }
                    }
                    // The split point is the last point of the passed segment and also starts the
                    // next one, so the two lines touch.
                    LatLng splitPoint = trafficPoints.isEmpty() ? null : trafficPoints.get(trafficPoints.size() - 1);
                    Segment seg = addSegment(-1, trafficPoints);
                    if (seg.line != null)
                        segments.add(seg);
                    trafficPoints.clear();
                    if (splitPoint != null)
                        trafficPoints.add(splitPoint);
                    if (cacheLastOne)
                        trafficPoints.add(null);
                    currentDistance += sumLength;
                    sumLength = 0;
                }

                // The current point always goes into the open segment, after the split point if a
                // split just happened.
                trafficPoints.add(currLatLng);
                lastLatLng = currLatLng;
            } else {
                // 画路况
                trafficPoints.add(currLatLng);

                // Points left over after the last status reuse that status instead of indexing
                // past the list; drawTraffic only calls this with a non-empty list.
                if (roadConditionIndex > roadConditions.size() - 1) {
                    roadConditionIndex = roadConditions.size() - 1;
                }
                TrafficStatus tr = roadConditions.get(roadConditionIndex);

                // A status segment closes once its accumulated distance reaches the status length,
                // or at the final point. For example, with length 500 and running sums 200, 350
                // and 520, it closes at the third point, which then opens the next segment.
                if (sumLength >= tr.getLength() || i == routeLatLngs.size() - 1) {
                    roadConditionIndex++;
                    lastLatLng = routeLatLngs.get(i);
                    Segment seg = addSegment(tr.getStatus().ordinal(), trafficPoints);
                    if (seg.line != null)
                        segments.add(seg);
                    trafficPoints.clear();
                    trafficPoints.add(currLatLng);
                    currentDistance += sumLength;
                    sumLength = 0;

                    // Beyond 100000 of drawn distance, the rest of the route from this point
                    // becomes one status-0 segment. Setting i to the last index ends the loop
                    // after i++.
                    if (currentDistance > DIST_MAX && i < routeLatLngs.size() - 1) {
                        AILog.d("maptrix", "too longer,currentDistance = " + currentDistance);
                        Segment finalSeg = addSegment(0, routeLatLngs.subList(i, routeLatLngs.size()));
                        if (finalSeg.line != null)
                            segments.add(finalSeg);
                        i = routeLatLngs.size() - 1;
                    }
                } else {
                    lastLatLng = currLatLng;
                }
            }
        }
        AILog.d("maptrix", "init polylines=" + (System.currentTimeMillis() - t3) + ",mapsize=" + routeLatLngs.size());
    }

    private Segment addSegment(int status, List<LatLng> trafficPoints) {
        PolylineOptions options = new PolylineOptions();
        Polyline pl = null;
        styleOptions(status, options);
        // The polyline gets only style and width here; its points travel in the Segment.
        pl = aMap.addPolyline(options.width(lineWidth));
        return new Segment(status, pl, trafficPoints);
    }

    @Override
    public void stopAnimation() {
        // After the base class stops, the final colors are applied so no half-animated state
        // remains.
        super.stopAnimation();
        clearColors();
    }

    @Override
    public void clearRoute() {
        try {
            // This moves the camera to fit the route bounds with padding 30, 30, 130, 20 over 1000
            // ms; it does not remove any polyline.
            if (route != null && route.getLonlatList() != null) {
                Bounds bounds = route.getBounds();
                CameraUpdate update = CameraUpdateFactory.newLatLngBoundsRect(
                        new LatLngBounds(new LatLng(bounds.getSouthWest().getLatitude(),
                                bounds.getSouthWest().getLongitude()), new LatLng(bounds
                                .getNorthEast().getLatitude(), bounds.getNorthEast()
                                .getLongitude())), 30, 30, 130, 20);
                aMap.animateCamera(update, 1000, null);
            } else {
                AILog.e("CustomAmapRouteOverLay", "zoomToSpan failed");
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * GeoPoint values are read back into LatLng's latitude-then-longitude order; an empty input
     * gives an empty list.
     */
    private List<LatLng> convertPoints(List<GeoPoint> geoPoints) {
        List<LatLng> amapCoords = new ArrayList<LatLng>();
        for (GeoPoint ge : geoPoints) {
            amapCoords.add(new LatLng(ge.getLatitude(), ge.getLongitude()));
        }
        return amapCoords;
    }
}
