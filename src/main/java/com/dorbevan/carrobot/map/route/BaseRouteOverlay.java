/*
 * Draws a navigation route on an AMap map as coloured polyline segments with start, end,
 * destination and pass-point markers, and can animate the route being revealed piece by piece.
 * setRoute stores the route data, loads the shared colours (and textures, when asked) from
 * resources and registers the overlay with the map view as a FrameCallback. Once segments holds
 * the pieces to draw, startAnimation schedules an AnimationTask. That task computes growing point
 * prefixes for each segment and queues them, while onFrame applies one queued prefix per call.
 * removeFromMap undoes all of this: it cancels the animation, unregisters, removes map objects and
 * recycles the icon bitmaps.
 */
package com.dorbevan.carrobot.map.route;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;

import com.quavador.common.AITimer;
import com.amap.api.maps.AMap;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.NavigateArrow;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.dorbevan.aibase.common.AILog;
import com.dorbevan.aibase.common.logger.LogLevel;
import com.dorbevan.ailbs.bean.GeoPoint;
import com.dorbevan.carrobot.R;
import com.dorbevan.carrobot.amap.FrameCallback;
import com.dorbevan.carrobot.ui.navigation.ExtendsAMapView;

import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 路径Overlay
 */
public abstract class BaseRouteOverlay implements FrameCallback {

    /**
     * Route colours are static, so every overlay shares them, and each setRoute call overwrites
     * them from resources; colorForStatus and getColorPass read these shared values, and until a
     * first setRoute they hold these literal defaults.
     */
    private static int colorBg = Color.GRAY;
    private static int colorPass = Color.GRAY;
    private static int colorNormal = Color.GREEN;
    private static int colorSlow = Color.YELLOW;
    private static int colorBad = Color.RED;
    private static int colorWorst = 0xff441818;

    /**
     * Shared textures, loaded only when setRoute is called with useTexture true; until then they
     * stay null.
     */
    private static BitmapDescriptor textureTotal = null;
    private static BitmapDescriptor textureGreen = null;
    private static BitmapDescriptor texturePass = null;
    private static BitmapDescriptor textureSlow = null;
    private static BitmapDescriptor textureBad = null;

    /**
     * Picks between a texture and a plain colour in styleOptions for each traffic state.
     */
    private boolean useTexture = false;
    /**
     * A width of 0 makes drawMarkers return at once; setLineWidth never stores a non-positive
     * value, so that only happens if a subclass writes the field directly.
     */
    protected float lineWidth = 8f;
    /** Size of the map view the route is drawn on, and whether this route is the highlighted one. */
    protected int viewWidth, viewHeight;
    protected boolean highlighted = false;

    protected AMap map;
    private Polyline routeLine;
    protected Marker startMarker;
    protected Marker endMarker;
    protected Marker destMarker;
    protected NavigateArrow arrow = null;
    /**
     * Pass-point markers created by drawMarkers, created lazily on the first pass marker and
     * emptied in removeFromMap.
     */
    private List<Marker> markers;

    Bitmap startIcon;
    Bitmap destIcon;
    Bitmap endIcon;
    Bitmap passIcon;

    protected final int stateIdle = 0;
    protected final int stateRunning = 1;
    protected final int stateDone = 2;

    private RouteListener listener;
    private List<GeoPoint> routePoints;
    /**
     * Drawn route pieces in drawing order, each with its own polyline and traffic state; the
     * animation walks them by index, and clearPolylines and AnimationTask.run both lock the
     * overlay while they use it.
     */
    List<Segment> segments = new ArrayList<>();


    protected int lastIndex = 0;
    protected int animIndex = 0;
    /**
     * Chosen per frame in onFrame: true paints revealed pieces by traffic state, false paints them
     * all in the pass colour.
     */
    protected boolean colorByState = false;

    private ExtendsAMapView mapView;
    protected float zIndex = 0f;
    protected boolean linesBuilt = false;
    /**
     * Used as the divisor in startAnimation; the default of -1 yields a negative step count, which
     * AnimationTask ignores in favour of its default step of 4.
     */
    protected int speed = -1;

    /**
     * Splits the per-point time in startAnimation into the number of points revealed per timer
     * tick.
     */
    private final int stepDivisor = 5;
    protected final int maxPoints = 100000;
    private Context context;
    /**
     * Built with the Looper of the thread that constructs the overlay, so posted runnables run on
     * that thread; the callback returns false and the handler is only used through post.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            return false;
        }
    });
    private AnimationTask animationTask;
    /**
     * Concurrent because the timer task adds entries while onFrame polls them from another thread.
     */
    private ConcurrentLinkedQueue<PendingSegment> pendingQueue = new ConcurrentLinkedQueue<>();
    private int pointCount;
    private GeoPoint startPoint;
    private GeoPoint endPoint;

    public BaseRouteOverlay(ExtendsAMapView mapView, Context context) {
        this.map = mapView.getMap();
        this.mapView = mapView;
        this.context = context;
    }

    /**
     * The routePoints list is kept by reference, not copied, so removeFromMap later clears the
     * caller's list. Registering as a map update listener here is what makes onFrame run at all,
     * so setRoute must come before startAnimation for the animation to show.
     */
    protected void setRoute(GeoPoint startPoint, GeoPoint endPoint, int pointCount, List<GeoPoint> routePoints, boolean useTexture) {
        this.pointCount = pointCount;
        this.startPoint = startPoint;
        this.endPoint = endPoint;
        this.routePoints = routePoints;
        this.useTexture = useTexture;
        if (useTexture) {
            texturePass = BitmapDescriptorFactory.fromAsset("navi_pass_route_texture.png");
            textureTotal = BitmapDescriptorFactory.fromAsset("navi_total_route_texture.png");
            textureGreen = BitmapDescriptorFactory.fromAsset("navi_green_route_texture.png");
            textureSlow = BitmapDescriptorFactory.fromAsset("navi_slow_route_texture.png");
            textureBad = BitmapDescriptorFactory.fromAsset("navi_bad_route_texture.png");
        }

        colorPass = context.getResources().getColor(R.color.map_line_pass_color);

        colorBg = context.getResources().getColor(R.color.map_line_calculate_bg_color);
        colorNormal = context.getResources().getColor(R.color.map_line_calculate_normal_color);
        colorSlow = context.getResources().getColor(R.color.map_line_calculate_slowly_color);
        colorBad = context.getResources().getColor(R.color.map_line_calculate_bad_color);
        colorWorst = context.getResources().getColor(R.color.map_line_calculate_worst_color);

        if (mapView != null) {
            mapView.addMapUpdateListener(this);
        }
    }

    public void setListener(RouteListener listener) {
        this.listener = listener;
    }

    /**
     * 绘制起点、终点及途经点marker
     */
    public void drawMarkers() {
        // A zero line width is treated as "draw nothing", before any marker work.
        if (map == null || lineWidth == 0)
            return;

        try {
            if (null != arrow) {
                arrow.setVisible(false);
            }

            // With no points the arrow is still hidden but no markers are drawn.
            if (pointCount == 0)
                return;


            LatLng startLatLng = null;
            LatLng endLatLng = null;
            // Both positions are built only when both points are set; otherwise they stay null and
            // are handed to addMarker as they are.
            if (startPoint != null && endPoint != null) {
                startLatLng = new LatLng(startPoint.getLatitude(), startPoint.getLongitude());
                endLatLng = new LatLng(endPoint.getLatitude(), endPoint.getLongitude());
            }

            // 移除当前的marker
            if (null != markers && markers.size() > 0) {
                for (int i = 0; i < markers.size(); i++) {
                    Marker marker = markers.get(i);
                    if (null != marker) {
                        marker.remove();
                    }
                }
            }

            // 画起点marker
            if (null != startIcon) {
                startMarker = map.addMarker(new MarkerOptions()
                        .position(startLatLng)
                        .icon(BitmapDescriptorFactory.fromBitmap(startIcon)));
            }
            // 画终点marker
            if (null != endIcon) {
                // Anchoring at 0.5, 0.5 centres the end icon on the point, unlike the other
                // markers, which use the default anchor.
                endMarker = map.addMarker(new MarkerOptions()
                        .position(endLatLng)
                        .icon(BitmapDescriptorFactory
                                .fromBitmap(endIcon)).anchor(0.5f, 0.5f));
            }

            // One pass marker is added for each route point; the pass icon has no setter in this
            // class and must be set elsewhere.
            if (null != passIcon && routePoints != null && routePoints.size() > 0) {
                for (int i = 0; i < routePoints.size(); i++) {
                    GeoPoint p = routePoints.get(i);
                    LatLng passLatLng = new LatLng(p.getLatitude(), p.getLongitude());
                    Marker marker = map.addMarker(new MarkerOptions()
                            .position(passLatLng)
                            .icon(BitmapDescriptorFactory.fromBitmap(passIcon)));
                    if (markers == null) {
                        markers = new ArrayList<Marker>();
                    }
                    markers.add(marker);
                }

            }

            // 画终点marker
            if (null != destIcon) {
                // The destination marker shares the end point's position, so with both icons set
                // two markers sit on the same spot.
                destMarker = map.addMarker(new MarkerOptions()
                        .position(endLatLng)
                        .icon(BitmapDescriptorFactory.fromBitmap(destIcon)));
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void setStartIcon(Bitmap startIcon) {
        this.startIcon = startIcon;
    }

    public void setDestIcon(Bitmap destIcon) {
        this.destIcon = destIcon;
    }

    public void setEndIcon(Bitmap endIcon) {
        this.endIcon = endIcon;
    }

    public abstract void refreshLines(boolean highlight, boolean showMarker);

    public abstract void clearRoute();

    /**
     * Work is split into three try blocks so that a failure removing map objects does not stop the
     * polylines being cleared or the bitmaps being recycled.
     */
    public void removeFromMap() {

        try {
            // Clearing the listener first means a notifyListener runnable already posted finds
            // null and does not call onFinished.
            listener = null;
            cancelAnimation();

            if (mapView != null) {
                mapView.removeMapUpdateListener(this);
            }

            if (routeLine != null) {
                routeLine.setVisible(false);
                routeLine.remove();
                routeLine = null;
            }

            if (startMarker != null) {
                startMarker.setVisible(false);
                startMarker.remove();
                startMarker.destroy();
                startMarker = null;
            }

            if (endMarker != null) {
                endMarker.setVisible(false);
                endMarker.remove();
                endMarker.destroy();
                endMarker = null;

            }
            if (destMarker != null) {
                destMarker.setVisible(false);
                destMarker.remove();
                destMarker.destroy();
                destMarker = null;
            }

            if (null != arrow) {
                arrow.setVisible(false);
                arrow.remove();
                arrow = null;
            }

            if (null != markers) {
                for (int i = 0; i < markers.size(); i++) {
                    Marker marker = markers.get(i);
                    if (null != marker) {
                        marker.setVisible(false);
                        marker.remove();
                    }
                }
                markers.clear();
            }

            if (routePoints != null) {
                // This empties the list the caller passed to setRoute, because setRoute kept the
                // reference rather than a copy.
                routePoints.clear();
                routePoints = null;
            }

        } catch (Throwable e) {
            AILog.e("IRouteOverLay", "=======removeFromMap Error1:=======", e, LogLevel.RELEASE);
            e.printStackTrace();
        }

        try {
            clearPolylines();
        } catch (Throwable e) {
            AILog.e("IRouteOverLay", "=======removeFromMap Error2:=======", e, LogLevel.RELEASE);
            e.printStackTrace();
        }

        try {
            // Recycled bitmaps are nulled so a later drawMarkers skips those markers instead of
            // using recycled bitmaps.
            if (startIcon != null) {
                startIcon.recycle();
                startIcon = null;
            }
            if (destIcon != null) {
                destIcon.recycle();
                destIcon = null;
            }
            if (endIcon != null) {
                endIcon.recycle();
                endIcon = null;
            }

            if (passIcon != null) {
                passIcon.recycle();
                passIcon = null;
            }
        } catch (Exception e) {
            AILog.e("IRouteOverLay", "recycle bitmap Exception", e);
        }
    }

    /**
     * Synchronized on the overlay, the same lock AnimationTask.run takes, so segments cannot be
     * cleared while a tick is walking them.
     */
    protected synchronized void clearPolylines() {
        if (segments.size() > 0) {
            for (Segment polyline : segments) {
                if (polyline != null) {
                    polyline.points.clear();
                    // Points are cleared and pushed to the polyline before removal, so the line is
                    // empty and hidden even before remove takes effect.
                    polyline.line.setVisible(false);
                    polyline.line.setPoints(polyline.points);
                    polyline.line.remove();
                }
            }
        }

        segments.clear();
    }

    /**
     * Called when an AnimationTask is built: it restores each line's full points but sets colour
     * 0, which as an ARGB int is fully transparent, so the route is invisible until frames reveal
     * it.
     */
    private void clearColors() {
        if (segments.size() > 0) {
            for (Segment polyline : segments) {
                if (polyline != null) {
                    polyline.line.setPoints(polyline.points);
                    polyline.line.setZIndex(zIndex);
                    polyline.line.setColor(0);
                }
            }
        }
    }

    /**
     * Paints every segment in the pass colour at full length and logs how many milliseconds that
     * took.
     */
    protected void colorPassed() {
        long cwrs = System.currentTimeMillis();
        if (segments.size() > 0) {
            for (Segment polyline : segments) {
                if (polyline != null) {
                    polyline.line.setPoints(polyline.points);
                    polyline.line.setZIndex(zIndex);
                    polyline.line.setColor(colorPass);
                }
            }
        }
        AILog.d("maptrix", "cwr=" + (System.currentTimeMillis() - cwrs));
    }

    /**
     * Paints every segment at full length in the colour for its own traffic state, through
     * colorForStatus.
     */
    protected void colorByStatus() {

        if (segments.size() > 0) {
            for (Segment polyline : segments) {
                if (polyline != null) {
                    polyline.line.setPoints(polyline.points);
                    polyline.line.setZIndex(zIndex);
                    polyline.line.setColor(colorForStatus(polyline.colorState));
                }
            }
        }
    }

    protected void notifyListener() {
        // onFinished is delivered through the handler rather than on the calling timer thread;
        // listener is checked again inside the runnable because removeFromMap may null it before
        // the runnable runs.
        if (listener != null && handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onFinished();
                    }
                }
            });
        }
    }

    /**
     * Any running task is cancelled and queued prefixes are dropped, so two tasks never feed the
     * queue at once.
     */
    protected void startAnimation() {
        if (animationTask != null) {
            animationTask.cancel();
            animationTask = null;
        }
        pendingQueue.clear();
        // Example: pointCount 300 and speed 2000 give 300 * 1000 / 2000 = 150, divided by 5 is 30
        // points per tick. Speed 0 makes the float quotient infinite and the int cast gives
        // Integer.MAX_VALUE, so each segment is revealed in one tick; with both at 0 the NaN casts
        // to 0 and the default step of 4 is kept.
        int stepCount = (int) (Math.ceil((pointCount * 1000f / speed) / stepDivisor));
        animationTask = new AnimationTask(stepCount);
        // The task is handed to AITimer with a 0 delay and a 200 ms interval.
        AITimer.getInstance().schedule(animationTask, 0, 200L);
    }

    private void cancelAnimation() {
        if (animationTask != null) {
            animationTask.cancel();
            animationTask = null;
        }
        pendingQueue.clear();
    }

    @Override
    public void onFrame() {
        PendingSegment pending = pendingQueue.poll();
        if (pending != null) {
            pending.line.setPoints(pending.points);
            pending.line.setZIndex(zIndex);
            // The end marker follows the tip of the revealed line, and is moved only once at least
            // two points are showing.
            if (endMarker != null && pending.points.size() > 1) {
                endMarker.setPosition(pending.points.get(pending.points.size() - 1));
            }
            if (colorByState) {
                pending.line.setColor(colorForStatus(pending.colorState));
            } else {
                pending.line.setColor(colorPass);
            }
        }

    }

    /**
     * Traffic states run from -1 (pass) through 0 (background) to 4; state 4 reuses the bad
     * texture but has its own worst colour, and any other value leaves the options untouched.
     */
    protected void styleOptions(int colorState, PolylineOptions options) {
        switch (colorState) {
            case-1: // pass
                if (useTexture) {
                    options.setCustomTexture(texturePass);
                } else {
                    options.color(colorPass);
                }
                break;
            case 0:
                if (useTexture) {
                    options.setCustomTexture(textureTotal);
                } else {
                    options.color(colorBg);
                }
                break;
            case 1:
                if (useTexture) {
                    options.setCustomTexture(textureGreen);
                } else {
                    options.color(colorNormal);
                }
                break;
            case 2:
                if (useTexture) {
                    options.setCustomTexture(textureSlow);
                } else {
                    options.color(colorSlow);
                }
                break;
            case 3:
                if (useTexture) {
                    options.setCustomTexture(textureBad);
                } else {
                    options.color(colorBad);
                }
                break;
            case 4:
                if (useTexture) {
                    options.setCustomTexture(textureBad);
                } else {
                    options.color(colorWorst);
                }
                break;
        }
    }

    public static int colorForStatus(int status) {
        // Unknown states fall back to the background colour.
        int color = colorBg;
        switch (status) {
            case 0:
                color = colorBg;
                break;
            case 1:
                color = colorNormal;
                break;
            case 2:
                color = colorSlow;
                break;
            case 3:
                color = colorBad;
                break;
            case 4:
                color = colorWorst;
                break;
            case -1:
                color = colorPass;
                break;
        }

        return color;
    }

    public static int getColorPass() {
        return colorPass;
    }


    /**
     * The constructor copies the given points into its own list, so later changes to the caller's
     * list do not reach the segment.
     */
    class Segment {
        Polyline line;
        int colorState;
        List<LatLng> points = new ArrayList<>();

        public Segment(int colorState, Polyline line, List<LatLng> points) {
            this.line = line;
            this.colorState = colorState;
            this.points.addAll(points);

        }

        @Override
        public String toString() {
            return "{" + colorState + " , " + points + "}";
        }
    }

    /**
     * One queued update: the prefix of a segment's points to show and the state that picks its
     * colour in onFrame.
     */
    private class PendingSegment {
        Polyline line;
        int colorState;

        List<LatLng> points;

        public PendingSegment(Polyline line, int colorState, List<LatLng> points) {
            this.line = line;
            this.colorState = colorState;
            this.points = points;
        }
    }

    private class AnimationTask extends TimerTask {

        /**
         * startIndex is how many points of the current segment are already revealed; polyIndex is
         * the segment being revealed.
         */
        private int startIndex = 0;
        private int defaultStep = 4;
        private int stepCount = defaultStep;

        private int polyIndex = 0;

        public AnimationTask(int stepCount) {

            setStepCount(stepCount);
            // Making every segment transparent here means the reveal starts from an empty-looking
            // route.
            clearColors();

            AILog.d("IRouteOverLay", "-------" + "polyIndex:" + polyIndex + " ,startIndex:" + startIndex + " ,polylineSize:" + segments.size() + " ,pointCounts:" + pointCount + " , moveStepCount:" + this.stepCount);
        }

        private void setStepCount(int stepCount) {
            // Zero or negative counts, from a non-positive speed or an empty route, keep the
            // default step of 4.
            if (stepCount > 0) {
                this.stepCount = stepCount;
                AILog.d("IRouteOverLay", "stepCount = " + stepCount);
            } else {
                AILog.w("IRouteOverLay", "stepCount < 0 , -------" + stepCount);
            }
        }

        private void resetStartIndex() {
            this.startIndex = 0;
        }

        /**
         * Hides the end marker, notifies the listener, and cancels this TimerTask so no further
         * ticks run; the last queued prefixes may still be waiting for onFrame.
         */
        private void finish() {
            AILog.d("IRouteOverLay", "end");
            if (endMarker != null) {
                endMarker.setVisible(false);
            }
            notifyListener();
            resetStartIndex();
            super.cancel();
        }

        @Override
        public void run() {

            // Locking the overlay keeps clearPolylines from emptying segments partway through a
            // tick.
            synchronized (BaseRouteOverlay.this) {
                advance();
            }
        }


        /**
         * Each tick reveals up to stepCount more points of the current segment. Example with
         * segment sizes 3 and 10 and step 4: tick 1 reveals all 3 of the first (too few left, not
         * last, so it goes on) and then 4 of the second; tick 2 reaches 8; tick 3 reveals the last
         * 2 and finishes. A tick can therefore reveal more than stepCount points in all when it
         * crosses a segment boundary.
         */
        private void advance() {
            boolean hasNext = true;

            for (int i = polyIndex; i < segments.size(); i++) {
                polyIndex = i;
                Segment polyline = segments.get(polyIndex);

                List<LatLng> poly = polyline.points;

                int polySize = poly.size();
                int endIndex = polySize;

                if (startIndex < polySize) {
                    List<LatLng> part = poly.subList(startIndex, polySize);
                    if (part.size() >= stepCount) {
                        startIndex += stepCount;
                        endIndex = startIndex;
                        // An exact fit completes this segment, so startIndex resets and hasNext
                        // stays true to go on to the next one in the same tick.
                        if (part.size() == stepCount) {
                            startIndex = 0;
                        } else {
                            hasNext = false;
                        }
                    } else {
                        // Fewer points remain than a step: the rest are revealed; on the last
                        // segment the tick stops, otherwise it carries on into the next segment.
                        if (polyIndex == segments.size() - 1) {
                            startIndex += part.size();
                            endIndex = startIndex;
                            startIndex = 0;
                            hasNext = false;
                        } else {
                            startIndex += part.size();
                            endIndex = startIndex;
                            startIndex = 0;
                        }
                    }

                    // The queued list is a copy of the revealed prefix of polyline.points, so later
                    // changes to the segment's list do not affect the queued entry.
                    pendingQueue.add(new PendingSegment(polyline.line, polyline.colorState, new ArrayList<>(poly.subList(0, endIndex))));
                } else {
                    // Reached only when the segment has no points left to reveal, such as an empty
                    // segment, which is logged and passed over.
                    AILog.w("IRouteOverLay", "startIndex:" + startIndex + " ," + "endIndex:" + endIndex + " ,points.size():" + poly.size() + " ,polyIndex:" + polyIndex + " ,polylineListSize:" + segments.size());
                }

                // Finishing needs the last segment to be fully revealed; an empty last segment
                // also satisfies this, since endIndex 0 equals its size.
                if (polyIndex == segments.size() - 1 && endIndex == poly.size()) {
                    finish();
                }
                if (!hasNext) {
                    break;
                }
            }
        }
    }

    public interface RouteListener {
        void onFinished();
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }


    public void setLineWidth(int lineWidth) {
        // Non-positive widths are ignored and keep the current width, so drawMarkers' zero-width
        // check cannot be triggered through this setter.
        this.lineWidth = lineWidth > 0 ? lineWidth : this.lineWidth;
    }

    /**
     * Cancels the timer task and drops queued prefixes without calling the listener, so onFinished
     * does not fire for a stopped animation.
     */
    public void stopAnimation(){
        cancelAnimation();
    }
}
