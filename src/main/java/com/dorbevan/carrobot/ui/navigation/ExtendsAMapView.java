/*
 * Draws a live navigation view on an AMap map: a sliding window of the route ahead, a
 * travelled-path line, car and direction markers, camera, speed-limit and next-road markers, and a
 * timed whole-route overview. Almost all map work is posted to one lazily started HandlerThread,
 * while MapView's own lifecycle calls are bounced to the main thread and tracked in mapState.
 * onNaviInfoUpdate splits each jump to a new car position and heading into four steps. The
 * self-rescheduling MapUpdateTask plays these back every 250 ms, snapping to the current route
 * segment and moving the camera or markers. A per-frame callback from the custom renderer extends
 * the travelled line and, while casting is active, hands map screenshots to CastManager.
 */
package com.dorbevan.carrobot.ui.navigation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;

import com.amap.api.maps.AMap;
import com.amap.api.maps.AMap.InfoWindowAdapter;
import com.amap.api.maps.AMap.OnMapLoadedListener;
import com.amap.api.maps.AMapOptions;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.dorbevan.aibase.common.AILog;
import com.dorbevan.aibase.common.logger.LogLevel;
import com.dorbevan.aibase.phone.MemoryRecycleUtils;
import com.dorbevan.ailbs.bean.GeoPoint;
import com.dorbevan.ailbs.bean.PoiInfo;
import com.dorbevan.ailbs.bean.RouteInfo;
import com.dorbevan.ailbs.navi.bean.NaviInfo;
import com.dorbevan.carrobot.LauncherApplication;
import com.dorbevan.carrobot.R;
import com.dorbevan.carrobot.amap.FrameCallback;
import com.dorbevan.carrobot.amap.FrameCallbackRenderer;
import com.dorbevan.carrobot.amap.LatLonPoint2;
import com.dorbevan.carrobot.amap.MarkerFactory;
import com.dorbevan.carrobot.amap.MarkerType;
import com.dorbevan.carrobot.amap.MarkerType.Type;
import com.dorbevan.carrobot.amap.geometry.GeoUtils;
import com.dorbevan.carrobot.map.route.BaseRouteOverlay;
import com.dorbevan.carrobot.map.route.BaseRouteOverlay.RouteListener;
import com.dorbevan.carrobot.map.route.RouteOverlay;
import com.dorbevan.carrobot.ui.screen.manager.NaviManager;
import com.dorbevan.jetcast.CastManager;
import com.dorbevan.util.PrefHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.collections4.queue.CircularFifoQueue;

/**
 * The view registers itself as the map-loaded listener in setupMap, so onMapLoaded sets mapLoaded,
 * which gates every applyMapText call.
 */
public class ExtendsAMapView extends MapView implements OnMapLoadedListener {
    private static final String TAG = "ExtendsAMapView";

    final int mapUpdateDelayMs = 2000;
    final float zoomDefault = 15;
    final float zoomFar = 12.5F;
    /**
     * The route and travelled lines share a width of 96 px. The travelled line sits at zIndex 4,
     * above the route line's 0, so the covered part of the route is overdrawn with the pass
     * texture.
     */
    private int routeWidth = 96;
    private int passWidth = 96;
    private int routeZIndex = 4;
    private final boolean cameraLocked = true;
    /**
     * Both queues hold at most 75 entries and drop the oldest on overflow. fixedRoutePoints is the
     * window of upcoming route points that drawRouteLine shows. passedPoints collects the points
     * of finished steps for the travelled line.
     */
    private final int maxQueueSize = 75;
    private CircularFifoQueue<LatLonPoint2> fixedRoutePoints = new CircularFifoQueue(maxQueueSize);
    private CircularFifoQueue<LatLng> passedPoints = new CircularFifoQueue(maxQueueSize);
    /**
     * The screen pixel where the car is pinned: the horizontal middle, bottomMargin above the
     * bottom edge. It is set in onSizeChanged and startNavi.
     */
    private int centerX = 0;
    private int centerY = 0;
    private int bottomMargin = 0;
    /**
     * The last text visibility actually applied. setVisibility re-applies it when the view is
     * shown again.
     */
    private boolean mapTextVisible = true;
    private boolean trafficShown = false;
    /**
     * Null until startMap's main-thread step has run onCreate. isMapAlive treats null and RELEASE
     * as not alive.
     */
    private State mapState;
    private Context context;
    private AMap aMap;
    private Polyline routePolyline;
    private Polyline passPolyline;// 已经走过的路径
    private BitmapDescriptor totalRouteTexture;// 全程路径贴图
    private BitmapDescriptor passRouteTexture;// 已经走过的路径
    private int calcRouteColor;// 路径颜色
    private int passRouteColor;
    private boolean mapLoaded;
    /**
     * Created with the no-argument Handler constructor, so it is bound to the constructing
     * thread's looper. It runs the MapView lifecycle calls and the delayed camera scroll in
     * showDestination.
     */
    private Handler mainHandler = new Handler();
    /**
     * Created on first use by getUpdateHandler. Its thread does the marker, polyline and camera
     * work posted by the public methods.
     */
    private Handler updateHandler;
    private HandlerThread updateThread;
    private List<RouteInfo.RouteStep> routeSteps;// 导航路线所有点
    private GeoPoint startPoint;// 模拟起点
    /**
     * naviInfo is the latest guidance update and lastNaviInfo the one before it. resetNaviState
     * nulls both, so the next update is treated like the first one.
     */
    private NaviInfo naviInfo = null;
    private NaviInfo lastNaviInfo = null;
    /**
     * 车标
     */
    private Marker carMarker;
    /**
     * Filled from the icon bitmaps in addCarMarker. carIconSize[1] is used to place the
     * limit-speed marker above the car.
     */
    private int[] carIconSize = new int[2];
    private int carIconRes = R.drawable.ic_nav_current;
    /**
     * 车标方向
     */
    private Marker carDirectionMarker;
    private int[] directionIconSize = new int[2];
    private int directionIconRes = R.drawable.navigation_car_direction_icon;
    /**
     * The lowest follow zoom while guiding. zoomMax (19) is the highest, and MapUpdateTask clamps
     * currentZoom into this range on every follow tick.
     */
    private float zoomNavi = 17;
    /**
     * Message codes for the update handler's switch. A message with any other code is ignored.
     */
    private final int MSG_RESUME = 1;
    private final int MSG_PAUSE = 2;
    private final int MSG_DESTROY = 3;
    private final int MSG_RESET = 5;
    /**
     * Remembers which step the next-road marker was built for, so updateNextRoadMark rebuilds the
     * marker only when the step changes.
     */
    private NavigationMarkRoadView roadMarkView;
    private Marker nextRoadMarker;// 下一条道路信息
    /**
     * Route overlays keyed by the route strategy's ordinal, so each strategy has at most one
     * overlay.
     */
    private SparseArray<BaseRouteOverlay> routeOverlays = new SparseArray();
    private RouteInfo naviPath;
    private Marker destMarker;
    private Marker parkMarker;
    private Marker cameraMarker;
    private Marker limitSpeedMarker;
    /**
     * The limit value baked into the current limit marker's view. A different limit forces the
     * marker to be rebuilt.
     */
    private int limitSpeedShown;
    /**
     * Two independent listeners that receive the same events, always from the update thread.
     * destroyMap clears both.
     */
    private NaviCallback carCallback;
    private NaviCallback carCallback4JC;
    private FrameCallbackRenderer mapRenderer;
    private FrameCallback mapUpdateListener;
    private MapLoadListener mapLoadListener;
    /**
     * The pending 10 s task that leaves whole-path mode. It is non-null only while that mode's
     * timer is armed.
     */
    private RouteTimeoutTask showWholePathTask;
    /**
     * The period of MapUpdateTask. With interpSteps at 4, each guidance update is played back over
     * about one second.
     */
    final int updateDelayMs = 250;
    private float zoomRoute = 15;
    private float zoomMax = 19;
    private float currentZoom = zoomNavi;
    private int overviewPadding = 100;
    /**
     * The number of ticks that one guidance update is split into, by onNaviInfoUpdate and
     * MapUpdateTask.
     */
    final int interpSteps = 4;
    /**
     * The camera tilt in degrees. heading starts at 90 and returns to 90 on a full reset.
     */
    private int cameraTilt = 45;
    private float defaultHeading = 90;
    private float heading = defaultHeading;
    private Timer timer;
    private MapUpdateTask mapUpdateTask;
    /**
     * When true, the follow camera uses zoomRoute (15) instead of currentZoom.
     */
    private boolean nearZoomMode = false;
    /**
     * Per-tick increments set up for the interpolation. stepZoom is added to currentZoom on each
     * of the four steps.
     */
    private float stepZoom = 0;
    private float startHeading;
    private float stepHeading = 0;

    /**
     * Listener methods are always invoked on the update thread, not on the main thread.
     */
    public void setCarCallback(NaviCallback callback) {
        this.carCallback = callback;
    }

    public void setCarCallback4JC(NaviCallback callback) {
        this.carCallback4JC = callback;
    }

    /**
     * All three constructors install the same frame callback and then call initMap. The callback
     * runs on whatever thread the renderer calls it from, and updatePassPolyline re-posts itself
     * to the update thread.
     */
    public ExtendsAMapView(Context context) {
        super(context);
        mapUpdateTask = new MapUpdateTask();
        mapUpdateListener = new FrameCallback() {
            // The last position drawn, so the travelled line is rebuilt only when currentPoint has
            // changed by GeoPoint equality, not on every frame.
            private GeoPoint lastPoint;

            @Override
            public void onFrame() {
                try {
                    // Skipped before startNavi sets currentPoint and after the update task has
                    // been canceled.
                    if (!(currentPoint == null || mapUpdateTask.canceled)) {
                        if (!currentPoint.equals(lastPoint)) {
                            lastPoint = currentPoint;
                            updatePassPolyline(currentPoint.getLatitude(), currentPoint.getLongitude());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // JC: sync map screenshot
                if (CastManager.getInstance(null).isMapActive()) {
                    // While casting is active, every frame requests a screenshot. The one-argument
                    // callback forwards the bitmap to CastManager; the two-argument variant does
                    // nothing.
                    Log.d("JC", "JCTcpSendThread : call getMapScreenShot ");
                    aMap.getMapScreenShot(new com.amap.api.maps.AMap.OnMapScreenShotListener() {
                        @Override
                        public void onMapScreenShot(Bitmap bitmap) {
                            CastManager.getInstance(null).updateMapBitmap(bitmap);
                        }

                        @Override
                        public void onMapScreenShot(Bitmap bitmap, int i) {

                        }
                    });
                }

            }
        };
        this.context = context;
        initMap();
    }

    /**
     * Same wiring as the one-argument constructor, for inflation from XML with attributes.
     */
    public ExtendsAMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mapUpdateTask = new MapUpdateTask();
        mapUpdateListener = new FrameCallback() {
            private GeoPoint lastPoint;

            @Override
            public void onFrame() {
                try {
                    if (!(currentPoint == null || mapUpdateTask.canceled)) {
                        if (!currentPoint.equals(lastPoint)) {
                            lastPoint = currentPoint;
                            updatePassPolyline(currentPoint.getLatitude(), currentPoint.getLongitude());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // JC: sync map screenshot
                if (CastManager.getInstance(null).isMapActive()) {
                    Log.d("JC", "JCTcpSendThread : call getMapScreenShot ");
                    aMap.getMapScreenShot(new com.amap.api.maps.AMap.OnMapScreenShotListener() {
                        @Override
                        public void onMapScreenShot(Bitmap bitmap) {
                            CastManager.getInstance(null).updateMapBitmap(bitmap);
                        }

                        @Override
                        public void onMapScreenShot(Bitmap bitmap, int i) {

                        }
                    });
                }

            }
        };
        this.context = context;
        initMap();
    }

    /**
     * Same wiring again, with the map options supplied in code.
     */
    public ExtendsAMapView(Context context, AMapOptions aMapOptions) {
        super(context, aMapOptions);
        mapUpdateTask = new MapUpdateTask();
        mapUpdateListener = new FrameCallback() {
            private GeoPoint lastPoint;

            @Override
            public void onFrame() {
                try {
                    if (!(currentPoint == null || mapUpdateTask.canceled)) {
                        if (!currentPoint.equals(lastPoint)) {
                            lastPoint = currentPoint;
                            updatePassPolyline(currentPoint.getLatitude(), currentPoint.getLongitude());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // JC: sync map screenshot
                if (CastManager.getInstance(null).isMapActive()) {
                    Log.d("JC", "JCTcpSendThread : call getMapScreenShot ");
                    aMap.getMapScreenShot(new com.amap.api.maps.AMap.OnMapScreenShotListener() {
                        @Override
                        public void onMapScreenShot(Bitmap bitmap) {
                            CastManager.getInstance(null).updateMapBitmap(bitmap);
                        }

                        @Override
                        public void onMapScreenShot(Bitmap bitmap, int i) {

                        }
                    });
                }

            }
        };
        this.context = context;
        initMap();
    }

    /**
     * 初始化UI
     */
    private void initMap() {
        // Called from each constructor. It grabs the AMap, reads the bottom margin and installs
        // the custom renderer whose frame callbacks drive the travelled line. The MapView itself
        // is only created when startMap calls onCreate.
        long t = System.currentTimeMillis();
        aMap = this.getMap();
        bottomMargin = getResources().getDimensionPixelSize(R.dimen.navi_car_margin_bottom);

        mapRenderer = new FrameCallbackRenderer();
        aMap.setCustomRenderer(mapRenderer);
        addMapUpdateListener(mapUpdateListener);
        AILog.d(TAG, "preparedData end, cost:" + (System.currentTimeMillis() - t), LogLevel.RELEASE);
    }

    /**
     * Callbacks added here are called on every frame the custom renderer draws.
     */
    public void addMapUpdateListener(FrameCallback listener) {
        mapRenderer.addFrameCallback(listener);
    }

    public void removeMapUpdateListener(FrameCallback listener) {
        mapRenderer.removeFrameCallback(listener);
    }

    /**
     * Works in two hops: setupMap runs on the update thread, then MapView.onCreate runs on the
     * main thread and sets the state to CREATE. The listener is stored before onCreate is posted,
     * so onMapLoaded can find it. Both durations are logged relative to this call.
     */
    public void startMap(final Bundle savedInstanceState,
                         final MapLoadListener listener,
                         final InfoWindowAdapter adapter) {
        final long t = System.currentTimeMillis();
        AILog.d(TAG, "start");
        getUpdateHandler().post(new Runnable() {

            @Override
            public void run() {
                setupMap(ExtendsAMapView.this, adapter);
                mapLoadListener = listener;
                mainHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        long t1 = System.currentTimeMillis();
                        AILog.d(TAG, "amap init cost1:" + (t1 - t));
                        // Called through super on the main thread. Pause, resume and destroy take
                        // the same route through the update handler.
                        ExtendsAMapView.super.onCreate(savedInstanceState);
                        mapState = State.CREATE;
                        AILog.d(TAG, "amap init cost2:" + (System.currentTimeMillis() - t1));
                        AILog.d(TAG, "init");
                    }
                });
            }
        });
    }

    /**
     * The listeners are dropped at once on the caller's thread, so callbacks stop even when the
     * destroy message is skipped because casting is active.
     */
    public void destroyMap() {
        this.mapLoadListener = null;
        this.carCallback = null;
        this.carCallback4JC = null;
        getUpdateHandler().sendEmptyMessage(MSG_DESTROY);
    }

    /**
     * Pause and resume only take effect once startMap has set mapState. A request for the current
     * state is logged and ignored.
     */
    public void pauseMap() {
        getUpdateHandler().sendEmptyMessage(MSG_PAUSE);
    }

    public void resumeMap() {
        getUpdateHandler().sendEmptyMessage(MSG_RESUME);
    }

    /**
     * Runs the MSG_RESET branch on the update thread. It only acts while the map is alive.
     */
    public void resetMap() {
        getUpdateHandler().sendEmptyMessage(MSG_RESET);
    }

    public boolean isMapAlive() {
        return this.mapState != null && mapState != State.RELEASE;
    }

    public boolean isMapLoaded() {
        return this.mapLoaded;
    }

    /**
     * 初始化AMap对象
     */
    private void setupMap(OnMapLoadedListener loadedListener, InfoWindowAdapter adapter) {
        // Runs on the update thread from startMap. It registers this view for the loaded event,
        // sets the info-window adapter, enables all gestures and hides the zoom controls.
        // applyMapText(false) only logs here unless the map has already loaded.
        aMap.setMapType(3);
        applyMapText(false);
        aMap.setOnMapLoadedListener(this);
        aMap.setInfoWindowAdapter(adapter);
        UiSettings uiSettings = aMap.getUiSettings();
        uiSettings.setAllGesturesEnabled(true);
        uiSettings.setLogoPosition(0);
        uiSettings.setZoomControlsEnabled(false);
    }

    /**
     * Only acts once onMapLoaded has set mapLoaded. Before that nothing changes, not even
     * mapTextVisible, so a later setVisibility re-applies the earlier value rather than the
     * requested one.
     */
    private void applyMapText(boolean visible) {
        if (mapLoaded) {
            mapTextVisible = visible;
            aMap.showMapText(visible);
            AILog.w(TAG, "showMapText(" + visible + ") success", LogLevel.RELEASE);
        } else {
            AILog.w(TAG, "showMapText(" + visible + ") failed, map is no load complete", LogLevel.RELEASE);
        }
    }

    /**
     * Re-applies the stored text visibility whenever the view becomes VISIBLE or INVISIBLE. GONE
     * is skipped.
     */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibility != GONE) {
            applyMapText(mapTextVisible);
        }
    }

    /**
     * Posted, so the AMap call runs on the update thread like the other map work.
     */
    public void setMapTextVisible(final boolean visible) {
        getUpdateHandler().post(new Runnable() {

            @Override
            public void run() {
                applyMapText(visible);
            }
        });
    }

    /**
     * A self-rescheduling tick on the update thread. navEnded asks it to finish once the current
     * interpolation is done, and canceled stops it. startNavi clears both flags before posting it.
     */
    private class MapUpdateTask implements Runnable {
        public boolean navEnded = false;
        public boolean canceled = false;


        /**
         * Each tick first re-posts itself 250 ms ahead, so the loop keeps running while there are
         * no points yet. Only the canceled flag breaks the chain.
         */
        @Override
        public void run() {
            if (canceled) {
                AILog.w(TAG, "canceled, currentPoint = " + String.valueOf(currentPoint) + " , startPoint =" + String.valueOf(startPoint));
                return;
            }
            getUpdateHandler().postDelayed(MapUpdateTask.this, updateDelayMs);

            if (currentPoint == null || startPoint == null) {
                AILog.w(TAG, "currentPoint = " + String.valueOf(currentPoint) + " , startPoint =" + String.valueOf(startPoint));
                return;
            }

            GeoPoint p = null;
            // Advances one of the four steps set up by onNaviInfoUpdate. Example: a latitude of
            // 30.000 with a target of 30.004 gives stepLatitude 0.001, so the ticks yield 30.001,
            // 30.002, 30.003 and 30.004, landing on the target. Later ticks take the else branch
            // until the next update resets stepIndex to 0.
            if (stepIndex++ < interpSteps) {
                // 计算新的heading
                heading = (startHeading + stepIndex * stepHeading) % 360;
                currentZoom += stepZoom;
                p = new GeoPoint(startPoint.getLongitude() + stepIndex * stepLongitude, startPoint.getLatitude() + stepIndex * stepLatitude);
                // Snaps the interpolated point onto the current route segment. With no route or
                // guidance data, the raw interpolated point is kept.
                GeoPoint pointOnRoute = nearestPointOnRoute(p);
                if (pointOnRoute != null) p = pointOnRoute;
                currentPoint = new GeoPoint(p.getLongitude(), p.getLatitude());
            } else {
                // navEnded is honoured only after the interpolation has finished, so the car first
                // reaches the last reported position. Ending cancels the loop and resets state,
                // but keeps the route and travelled lines because rebuildLine is false.
                if (navEnded) {
                    //模拟导航step结束，已到达终点
                    AILog.d(TAG, "navi ended finish");
                    navEnded = false;
                    canceled = true;
                    getUpdateHandler().removeCallbacks(MapUpdateTask.this);
                    resetNaviState(false, false);
                    return;
                } else {
                    if (stepIndex > Integer.MAX_VALUE - 1) {
                        // 防止计数溢出
                        stepIndex = interpSteps;
                    }
                }
            }

            // On idle ticks the car stays at currentPoint, but the camera and markers are still
            // re-applied.
            if (p == null) {
                p = new GeoPoint(currentPoint.getLongitude(), currentPoint.getLatitude());
            }

            // Overview mode leaves the camera alone. The car marker moves in map coordinates and
            // turns by 360 - heading; for example, heading 90 gives a rotate angle of 270. The
            // direction marker is set back to 0.
            if (wholePathShown) {
                if (carMarker != null) {
                    float markerAngle = 360 - heading;
                    if (carMarker.getRotateAngle() != markerAngle) {
                        carMarker.setRotateAngle(markerAngle);
                    }

                    if (carDirectionMarker != null && carDirectionMarker.getRotateAngle() != 0) {
                        carDirectionMarker.setRotateAngle(0);
                    }

                    // An exact double comparison, so the position is pushed only when it has
                    // actually changed.
                    boolean samePos = carMarker.getPosition() != null && p.getLatitude() == carMarker.getPosition().latitude && p.getLongitude() == carMarker.getPosition().longitude;
                    if (!samePos) {
                        LatLng position = new LatLng(p.getLatitude(), p.getLongitude());
                        carMarker.setPosition(position);
                        if (carDirectionMarker != null) carDirectionMarker.setPosition(position);
                    }
                }
            } else {
                // 先改变zoom
                if (currentZoom > zoomMax) {
                    currentZoom = zoomMax;
                } else if (currentZoom < zoomNavi) {
                    currentZoom = zoomNavi;
                }
                float zoom = nearZoomMode ? zoomRoute : currentZoom;
                // Heading-up puts the heading into the camera bearing, while north-up uses bearing
                // 0. The target is the interpolated point, shown at the setPointToCenter pixel,
                // with a 45 degree tilt.
                CameraPosition cameraPosition = new CameraPosition(new LatLng(p.getLatitude(), p.getLongitude()), zoom, cameraTilt, northUp ? 0 : heading);
                // Skips moveCamera when the position is unchanged, avoiding a redundant camera
                // update on idle ticks.
                if (!cameraPosition.equals(aMap.getCameraPosition())) {
                    CameraUpdate update = CameraUpdateFactory.newCameraPosition(cameraPosition);
                    aMap.moveCamera(update);
                }

                if (carMarker != null) {
                    // In follow mode the markers are pinned to the screen pixel rather than to a
                    // coordinate, because the camera itself follows the car.
                    carMarker.setPositionByPixels(centerX, centerY);
                    if (carDirectionMarker != null)
                        carDirectionMarker.setPositionByPixels(centerX, centerY);
                    // North-up keeps the camera at 0, so the car icon turns instead, as in overview.
                    float carAngle = northUp ? 360 - heading : 0;
                    if (carMarker.getRotateAngle() != carAngle) carMarker.setRotateAngle(carAngle);
                    // The direction marker and both listeners receive the raw heading in either
                    // orientation mode.
                    float direction = heading;
                    if (carCallback != null) {
                        carCallback.onAngleChanged(direction);
                    }
                    if (carCallback4JC != null) {
                        carCallback4JC.onAngleChanged(direction);
                    }
                    if (carDirectionMarker != null && carDirectionMarker.getRotateAngle() != direction) {
                        carDirectionMarker.setRotateAngle(direction);
                    }
                }
            }
        }
    }


    /**
     * 加载 路径贴图
     */
    private void loadRouteTextures() {
        // The colors are re-read on every startNavi, while each texture is loaded once and then
        // kept.
        calcRouteColor = getResources().getColor(R.color.map_line_calculate_bg_color);
        passRouteColor = getResources().getColor(R.color.map_line_pass_color);
        if (totalRouteTexture == null) {
            totalRouteTexture = BitmapDescriptorFactory.fromAsset("navi_total_route_texture.png");
        }
        if (passRouteTexture == null) {
            passRouteTexture = BitmapDescriptorFactory.fromAsset("navi_pass_route_texture.png");
        }
    }

    /**
     * Creates the update thread on first use, from whichever caller gets here first. After
     * MSG_DESTROY nulls updateHandler, the next call starts a fresh thread.
     */
    public Handler getUpdateHandler() {
        if (updateHandler == null) {
            updateThread = new HandlerThread("NaviUpdateHandlerThread");
            updateThread.start();
            updateHandler = new Handler(updateThread.getLooper()) {
                // Map work for the lifecycle messages runs here. MapView's own lifecycle methods
                // are posted to the main thread and guarded by mapState.
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    switch (msg.what) {
                        // Pausing is skipped entirely while CastManager reports the map active, so
                        // the MapView is not paused.
                        case MSG_PAUSE:
                            if (!CastManager.getInstance(null).isMapActive()) {
                                mainHandler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        if (isMapAlive() && mapState != State.PAUSE) {
                                            ExtendsAMapView.super.onPause();
                                            mapState = State.PAUSE;
                                            AILog.d(TAG, "pause ... by MSG_PAUSE");
                                        } else {
                                            AILog.w(TAG, "invalid pause, current is " + String.valueOf(mapState));
                                        }
                                    }
                                });
                            }
                            break;
                        // Resume is always forwarded. The main-thread guard ignores it when the
                        // map is not alive or is already resumed.
                        case MSG_RESUME:
                            mainHandler.post(new Runnable() {

                                @Override
                                public void run() {
                                    if (isMapAlive() && mapState != State.RESUME) {
                                        ExtendsAMapView.super.onResume();
                                        mapState = State.RESUME;
                                        AILog.d(TAG, "resume");
                                    } else {
                                        AILog.w(TAG, "invalid resume, current is " + String.valueOf(mapState));
                                    }

                                }
                            });
                            break;
                        // Teardown is also skipped while casting is active. Otherwise the frame
                        // callback, overlays and whole-path timer go first on this thread. Then
                        // the main thread pauses the MapView if needed, destroys it and detaches
                        // it.
                        case MSG_DESTROY:
                            if (!CastManager.getInstance(null).isMapActive()) {
                                removeMapUpdateListener(mapUpdateListener);
                                removeRouteOverlays();
                                cancelWholePathTimer();
                                mainHandler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        if (isMapAlive() && mapState != State.PAUSE) {
                                            ExtendsAMapView.super.onPause();
                                            mapState = State.PAUSE;
                                            AILog.d(TAG, "pause ... by MSG_DESTORY");
                                        }

                                        if (isMapAlive()) {
                                            ExtendsAMapView.super.onDestroy();
                                            ExtendsAMapView.super.onDetachedFromWindow();
                                            mapState = State.RELEASE;
                                            AILog.d(TAG, "release");
                                        }

                                    }
                                });
                                // Quits this update thread's looper after the current message. The
                                // main-thread runnable is already queued, so nulling mainHandler
                                // below does not cancel it.
                                if (getLooper() != null && getLooper() != Looper.getMainLooper()) {
                                    getLooper().quit();
                                }
                                // Nulling these makes the next getUpdateHandler call build a new
                                // thread. The canceled flag stops any tick that is still pending.
                                aMap = null;
                                context = null;
                                mainHandler = null;
                                updateHandler = null;
                                removeMapUpdateListener(mapUpdateListener);
                                mapUpdateListener = null;
                                mapRenderer = null;
                                updateThread = null;
                                if (mapUpdateTask != null) {
                                    mapUpdateTask.canceled = true;
                                    mapUpdateTask = null;
                                }
                            }
                            break;
                        case MSG_RESET:
                            // Clears the drawing while keeping the MapView alive. Guidance state
                            // and lines are reset, aMap.clear() removes the remaining map objects,
                            // and the park, camera and limit-speed references are dropped to
                            // match.
                            if (isMapAlive()) {
                                applyMapText(false);
                                resetNaviState(true, false);
                                aMap.clear();
                                parkMarker = cameraMarker = limitSpeedMarker = null;
                                trafficShown = false;
                                AILog.d(TAG, "map clear");
                            } else {
                                AILog.w(TAG, "invalid reset, current is " + String.valueOf(mapState));
                            }
                            break;
                    }
                }

            };
        }
        return updateHandler;
    }

    /**
     * 显示路径
     */
    public void showRoute(RouteInfo naviPath,
                          int currentNaviFrom,
                          boolean drawNewRouteOverlay,
                          boolean keepAllRouteOverlays,
                          boolean removePreviousRouteOverlays,
                          boolean updateCamera,
                          RouteListener listener) {
        // A convenience form that always passes width 0 and no real-time aim. All of the work
        // happens later on the update thread.
        postShowRoute(naviPath, currentNaviFrom, drawNewRouteOverlay, keepAllRouteOverlays, 0, false, removePreviousRouteOverlays, updateCamera, listener);
    }

    public void postShowRoute(final RouteInfo routeInfo,
                              final int routeFrom,
                              final boolean drawNewRouteOverlay,
                              final boolean keepAllRouteOverlays,
                              final int lineWidth,
                              final boolean showRealTimeAim,
                              final boolean removePreviousRouteOverlays,
                              final boolean updateCamera,
                              final RouteListener listener) {
        getUpdateHandler().post(new Runnable() {

            @Override
            public void run() {
                drawRouteOverlay(routeInfo, routeFrom, drawNewRouteOverlay, keepAllRouteOverlays, lineWidth, showRealTimeAim, removePreviousRouteOverlays, updateCamera, listener);
            }
        });
    }

    public void updateRouteOverlay(final RouteInfo naviPath) {
        getUpdateHandler().post(new Runnable() {

            @Override
            public void run() {
                // Only stops the animation of the overlay stored for this route's strategy. A
                // strategy without an overlay is ignored.
                BaseRouteOverlay overlay = routeOverlays.get(naviPath.getStrategy().ordinal());
                if (overlay != null) {
                    overlay.stopAnimation();
                }
            }
        });
    }

    /**
     * 绘制路径
     */
    private BaseRouteOverlay drawRouteOverlay(RouteInfo naviPath,
                                              int currentNaviFrom,
                                              boolean drawNewRouteOverlay,
                                              boolean keepAllRouteOverlays,
                                              int lineWidth,
                                              boolean showRealTimeAim,
                                              boolean removePreviousRouteOverlays,
                                              boolean updateCamera,
                                              RouteListener listener) {
        // Reuses the stored overlay for this strategy when one exists. Width and listener are
        // applied only when the overlay is first created. With keepAllRouteOverlays, every stored
        // overlay is refreshed and only this one gets true as its first flag; otherwise only this
        // overlay refreshes, with drawNewRouteOverlay.
        int key = naviPath.getStrategy().ordinal();
        BaseRouteOverlay overlay = routeOverlays.get(key);
        if (overlay == null) {
            overlay = createRouteOverlay(naviPath.getStrategy().ordinal(), naviPath, currentNaviFrom, showRealTimeAim);
            overlay.setLineWidth(lineWidth);
            overlay.setListener(listener);
            routeOverlays.put(naviPath.getStrategy().ordinal(), overlay);
        }
        if (keepAllRouteOverlays) {
            for (int i = 0; i < routeOverlays.size(); i++) {
                BaseRouteOverlay ov = routeOverlays.valueAt(i);
                ov.refreshLines(ov == overlay, updateCamera);
            }
        } else {
            overlay.refreshLines(drawNewRouteOverlay, updateCamera);
        }
        // Applied after the refresh, to this overlay only.
        if (removePreviousRouteOverlays) {
            overlay.clearRoute();
        }
        return overlay;
    }

    /**
     * 创建 RouteOverlay
     */
    private BaseRouteOverlay createRouteOverlay(int key, RouteInfo naviPath, int currentNaviFrom, boolean showRealTimeAim) {
        // Builds a RouteOverlay offset by the path's remaining distance and draws it with or
        // without the real-time aim. It adds the start, move and end icons and passes
        // currentNaviFrom to setSpeed; showWholePath and showTrafficRoad pass -1.
        BaseRouteOverlay overlay = null;
        overlay = new RouteOverlay(this, getContext());
        ((RouteOverlay) overlay).setStartOffset(naviPath.getPathRetainDistance());
        ((RouteOverlay) overlay).showRoute(naviPath, showRealTimeAim);
        if (overlay != null) {
            overlay.setStartIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_nav_start));
            overlay.setEndIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_nav_move));
            overlay.setDestIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_nav_end));
            overlay.drawMarkers();
            overlay.setSpeed(currentNaviFrom);
        }
        return overlay;
    }

    public void removeRouteTrafficOverlay() {
        getUpdateHandler().post(new Runnable() {

            @Override
            public void run() {
                removeRouteOverlays();
            }
        });
    }

    private void removeRouteOverlays() {
        // Runs on the update thread, called directly or through a posted runnable. It takes each
        // overlay off the map and then empties the keyed collection.
        for (int i = 0; i < routeOverlays.size(); i++) {
            BaseRouteOverlay routeOverlay = routeOverlays.valueAt(i);
            if (routeOverlay != null) {
                routeOverlay.removeFromMap();
            }
        }
        routeOverlays.clear();
        MemoryRecycleUtils.gc();
        AILog.d(TAG, "removeRouteTrafficOverlaySync ");
    }

    public void removeAllMarkers() {
        getUpdateHandler().post(new Runnable() {

            @Override
            public void run() {
                // The limit-speed and next-road markers are not part of this sweep.
                // updateLimitSpeed and resetNaviState handle them.
                AILog.d(TAG, "removeMarkersFromMap");
                removeDestMarker();
                removeParkMarker();
                removeCarMarkers();
                removeCameraMarker();
            }
        });
    }

    public int showDestination(final PoiInfo poiInfo, final boolean keyword) {
        // Returns 500 for keyword results and 0 otherwise. It returns before the posted work runs,
        // so the caller learns how long after that work the camera scroll starts.
        final int delay = keyword ? 500 : 0;
        getUpdateHandler().post(new Runnable() {

            @Override
            public void run() {
                LatLng position = new LatLng(poiInfo.getLatitude(), poiInfo.getLongitude());
                if (keyword) {
                    applyMapText(true);

                    // Keyword results show a confirmation view anchored at its bottom-left (0, 1).
                    // The camera jumps to zoom 15 on the point, then after the delay scrolls by
                    // half the view's measured width. Example: a 400 px wide view gives a 200 px
                    // scroll, animated over 900 ms.
                    final NavigationDesConfirmView view = (NavigationDesConfirmView) inflate(getContext(), R.layout.navigation_dest_confirm_mark_view, null);
                    view.setData(poiInfo);
                    destMarker = MarkerFactory.createMarker(context, aMap, new MarkerType(Type.View, position, 0, 1, view));
                    aMap.moveCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.fromLatLngZoom(position, 15f)));
                    mainHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            // Measured unconstrained here, because only its measured width is
                            // needed for the scroll.
                            view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                            aMap.animateCamera(CameraUpdateFactory.scrollBy(view.getMeasuredWidth() / 2, 0), 900, null);
                        }
                    }, delay);
                } else {
                    // Plain results get the end bitmap, anchored at bottom centre (0.5, 1) on the
                    // point.
                    destMarker = MarkerFactory.createMarker(context, aMap, new MarkerType(Type.Bitmap, position, 0.5f, 1, R.drawable.ic_nav_end));
                }
                AILog.d(TAG, "addDestinationMarkersToMap");
            }
        });
        return delay;
    }

    /**
     * remove takes the marker off the map and destroy releases it. Nulling the field lets this
     * helper, and the three like it below, be called repeatedly.
     */
    private void removeDestMarker() {
        if (destMarker != null) {
            destMarker.remove();
            destMarker.destroy();
            destMarker = null;
        }
    }

    private void removeCameraMarker() {
        if (cameraMarker != null) {
            cameraMarker.remove();
            cameraMarker.destroy();
            cameraMarker = null;
        }
    }

    private void removeParkMarker() {
        if (parkMarker != null) {
            parkMarker.remove();
            parkMarker.destroy();
            parkMarker = null;
        }
    }

    private void removeCarMarkers() {
        if (carMarker != null) {
            carMarker.remove();
            carMarker.destroy();
            carMarker = null;
        }
        if (carDirectionMarker != null) {
            carDirectionMarker.remove();
            carDirectionMarker.destroy();
            carDirectionMarker = null;
        }
    }

    public void showParkMarker(final PoiInfo poiInfo) {
        getUpdateHandler().post(new Runnable() {

            @Override
            public void run() {
                // The park marker is created once and afterwards only moved.
                if (parkMarker == null) {
                    parkMarker = MarkerFactory.createMarker(context, aMap, new MarkerType(Type.Bitmap, new LatLng(poiInfo.getLatitude(), poiInfo.getLongitude()), 0.5f, 1, R.drawable.navi_park_icon));
                } else {
                    parkMarker.setPosition(new LatLng(poiInfo.getLatitude(), poiInfo.getLongitude()));
                }

            }
        });
    }

    /**
     * Runs on the update thread after the centre pixel is set, and pins the car there straight
     * away. It records both icon sizes for later placement.
     */
    private void addCarMarker(LatLng position) {
        BitmapDescriptor directionImg;
        BitmapDescriptor img;
        directionImg = BitmapDescriptorFactory.fromResource(directionIconRes);
        img = BitmapDescriptorFactory.fromResource(carIconRes);
        carMarker = aMap.addMarker(new MarkerOptions().icon(img).position(position).anchor(0.5f, 0.5f));
        carMarker.setPositionByPixels(centerX, centerY);
        carIconSize[0] = img.getWidth();
        carIconSize[1] = img.getHeight();
        directionIconSize[0] = directionImg.getWidth();
        directionIconSize[1] = directionImg.getHeight();
    }

    /**
     * Projects coord onto the segment from point curPoint to curPoint + 1 of the current step.
     * Returns null when there is no route or guidance yet. Returns coord unchanged when an end
     * point is null or curPoint is the step's last point; for example, curPoint 4 in a five-point
     * step fails 4 <= 3.
     */
    private GeoPoint nearestPointOnRoute(GeoPoint coord) {
        if (routeSteps == null || routeSteps.size() == 0) return null;
        if (naviInfo == null) return null;
        RouteInfo.RouteStep step = routeSteps.get(naviInfo.getCurStep());
        List<GeoPoint> points = step.getPoints();
        if (points == null) return null;
        int index = naviInfo.getCurPoint();
        if (index <= points.size() - 2) {
            GeoPoint p1 = points.get(index);
            GeoPoint p2 = points.get(index + 1);
            if (p1 == null || p2 == null) return coord;
            return GeoUtils.nearestPointOnSegment(p1, p2, coord);
        }
        return coord;
    }

    /**
     * Called from the frame callback on the renderer's thread, then re-posted so the polyline is
     * only touched on the update thread. It returns quietly before the update thread exists and
     * after destroy.
     */
    private void updatePassPolyline(final double lat, final double lon) {
        Handler handler = updateHandler;
        if (handler == null) return;
        if (Looper.myLooper() != handler.getLooper()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    updatePassPolyline(lat, lon);
                }
            });
            return;
        }
        NaviInfo inf = this.naviInfo;
        if (inf == null) return;
        List<RouteInfo.RouteStep> steps = this.routeSteps;
        if (steps == null || steps.size() == 0) {
            return;
        }

        // Created empty on first use, with the pass texture at zIndex 4 over the route line.
        if (passPolyline == null) {
            List<LatLng> points = new ArrayList<LatLng>();
            PolylineOptions options = new PolylineOptions();
            options.setCustomTexture(passRouteTexture);
            options.setUseTexture(true);
            passPolyline = aMap.addPolyline(options.width(passWidth).setDottedLine(false).zIndex(routeZIndex).addAll(points).geodesic(true));
        }

        // Rebuilds the whole line each time: first the points of finished steps, then the current
        // step's points up to curPoint, then the car's live position. contains skips points
        // already present, so a repeated point is never added twice.
        Polyline polyline = passPolyline;
        List<LatLng> points = polyline.getPoints();
        points.clear();

        points.addAll(passedPoints);
        List<GeoPoint> list = steps.get(inf.getCurStep()).getPoints();
        int index = inf.getCurPoint();
        // Example: curPoint 2 adds the step's points 0, 1 and 2, and the car position between
        // points 2 and 3 then ends the line.
        for (int i = 0; i <= index; i++) {
            if (list != null) {
                LatLng latlng = new LatLng(list.get(i).getLatitude(), list.get(i).getLongitude());
                if (!points.contains(latlng)) {
                    points.add(latlng);
                }
            }
        }
        LatLng pos = new LatLng(lat, lon);
        if (!points.contains(pos)) points.add(pos);
        polyline.setPoints(points);
    }

    private void updateCameraMarker(NaviInfo lastNaviInfo, NaviInfo naviInfo) {
        // Called before naviInfo is replaced, so lastNaviInfo is still the previous update. added
        // is true only when a camera coordinate appears or changes. The marker is moved then,
        // hidden when the coordinate disappears, and left alone while it stays the same.
        if (naviInfo == null) return;
        GeoPoint currentCameraCoord = naviInfo.getCameraCoord();
        int currentCameraDistance = naviInfo.getCameraDistance();

        GeoPoint lastCameraCoord = (lastNaviInfo == null ? null : lastNaviInfo.getCameraCoord());
        boolean added = currentCameraCoord != null && !currentCameraCoord.equals(lastCameraCoord);
        if (currentCameraCoord == null || added) {
            if (currentCameraCoord != null) {
                LatLng position = new LatLng(currentCameraCoord.getLatitude(), currentCameraCoord.getLongitude());
                if (cameraMarker == null) {
                    cameraMarker = MarkerFactory.createMarker(context, aMap, new MarkerType(Type.Bitmap, position, 0, 1, R.drawable.ic_nav_camera));
                }
                cameraMarker.setVisible(true);
                cameraMarker.setPosition(position);
            } else if (cameraMarker != null) {
                cameraMarker.setVisible(false);
            }
        }

        // Listeners receive (true, added, distance) while a camera lies ahead, and (false, false,
        // 0) otherwise.
        if (carCallback != null) {
            if (currentCameraCoord != null) {
                carCallback.onDistanceChanged(true, added, currentCameraDistance);
            } else {
                carCallback.onDistanceChanged(false, added, 0);
            }
        }
        if (carCallback4JC != null) {
            if (currentCameraCoord != null) {
                carCallback4JC.onDistanceChanged(true, added, currentCameraDistance);
            } else {
                carCallback4JC.onDistanceChanged(false, added, 0);
            }
        }
    }

    private void updateLimitSpeed(NaviInfo naviInfo) {
        // Listeners receive every limit, including 0, before the marker is handled.
        if (naviInfo == null) return;
        int speed = naviInfo.getLimitSpeed();
        if (carCallback != null) {
            carCallback.onLimitSpeedChanged(speed);
        }
        if (carCallback4JC != null) {
            carCallback4JC.onLimitSpeedChanged(speed);
        }
        if (speed > 0) {
            // Rebuilt when the limit changes. Otherwise later calls only move or hide it, and it is
            // removed when the limit drops to 0 or below.
            if (limitSpeedMarker != null && speed != limitSpeedShown) {
                limitSpeedMarker.remove();
                limitSpeedMarker.destroy();
                limitSpeedMarker = null;
            }
            if (limitSpeedMarker == null) {
                View markLimit = inflate(getContext(), R.layout.navigation_limit_speed_markview, null);
                LimitSpeedTextView textView = (LimitSpeedTextView) markLimit.findViewById(R.id.limitSpeedTextView);
                textView.setLimitSpeed(speed);
                limitSpeedShown = speed;
                limitSpeedMarker = MarkerFactory.createMarker(context, aMap, new MarkerType(Type.View, null, 0, 1, markLimit));
            }

            // Hidden in whole-path mode, because the car is not at the pinned pixel there.
            if (wholePathShown) {
                limitSpeedMarker.setVisible(false);
            } else {
                limitSpeedMarker.setVisible(true);
                int carViewHeight = carIconSize[1];
                int offset = 30;
                // Places the marker 5 px left of the car and 30 px above the top of its icon. With
                // centerY 600 and a 60 px tall icon, it sits at y 540.
                limitSpeedMarker.setPositionByPixels(centerX - 5, centerY - carViewHeight / 2 - offset);
            }
        } else {
            if (limitSpeedMarker != null) {
                limitSpeedMarker.remove();
                limitSpeedMarker.destroy();
                limitSpeedMarker = null;
            }
        }
    }

    private void updateNextRoadMark() {
        // Labels the road where the next step begins, at the first point of that step's first
        // section. Nothing happens on the last step. Missing sections or points, or an empty road
        // name, leave no marker.
        if (naviInfo == null || routeSteps == null || routeSteps.size() == 0) {
            return;
        }
        int currentStepIndex = naviInfo.getCurStep();
        if (currentStepIndex + 1 >= routeSteps.size()) {
            return;
        }
        if (roadMarkView != null) {
            // The marker is rebuilt only when curStep differs from the step recorded in
            // roadMarkView. Otherwise the existing label stays.
            if (currentStepIndex == roadMarkView.getCurrentStep()) {
                return;
            } else if (nextRoadMarker != null) {
                nextRoadMarker.remove();
                nextRoadMarker.destroy();
                nextRoadMarker = null;
                roadMarkView = null;
            }
        }

        if (roadMarkView == null) {
            List<RouteInfo.RouteSection> routeSections = routeSteps.get(currentStepIndex + 1).getSections();
            if (routeSections == null || routeSections.size() == 0) {
                return;
            }
            RouteInfo.RouteSection section = routeSections.get(0);
            if (section == null) {
                return;
            }
            List<GeoPoint> points = section.getPoints();
            if (points == null || points.size() == 0) {
                return;
            }
            GeoPoint pos = points.get(0);

            String roadName = section.getRoadName();
            if (TextUtils.isEmpty(roadName) || pos == null) {
                return;
            }
            AILog.d(TAG, "roadName: " + roadName);

            roadMarkView = (NavigationMarkRoadView) View.inflate(getContext(), R.layout.navigation_nextroad_mark_view, null);
            roadMarkView.setCurrentStep(currentStepIndex);
            float textWidthDp = roadMarkView.updateRoadName(roadName);
            nextRoadMarker = MarkerFactory.createMarker(context, aMap, new MarkerType(Type.View, new LatLng(pos.getLatitude(), pos.getLongitude()), textWidthDp, 1, roadMarkView));
        }
    }

    public void markNaviEnd() {
        // Does not stop the loop itself. MapUpdateTask ends on its next tick after the
        // interpolation completes.
        getUpdateHandler().post(new Runnable() {

            @Override
            public void run() {
                if (!mapUpdateTask.navEnded) {
                    mapUpdateTask.navEnded = true;
                    AILog.d(TAG, "naviEnd");
                }
            }
        });
    }

    public void cancelMapUpdate() {
        // Posted, so it runs after earlier queued work. It does nothing while the task is already
        // canceled. Unlike a natural end, it also removes the route and travelled lines.
        getUpdateHandler().post(new Runnable() {

            @Override
            public void run() {
                if (!mapUpdateTask.canceled) {
                    mapUpdateTask.canceled = true;
                    mapUpdateTask.navEnded = false;
                    getUpdateHandler().removeCallbacks(mapUpdateTask);
                    resetNaviState(true, false);
                    AILog.d(TAG, "cancelUpdateMapTask");
                }
            }
        });
    }

    /**
     * rebuildLine removes both polylines so they are recreated later. isRealRoute keeps
     * currentPoint, startPoint and heading, so a recalculated route continues from where the car
     * is drawn. The window and travelled points are emptied in every case, which makes
     * drawRouteLine restart from the route's first point.
     */
    private void resetNaviState(boolean rebuildLine, boolean isRealRoute) {
        if (rebuildLine) {
            removeRoutePolyline();
            if (passPolyline != null) {
                passPolyline.remove();
                passPolyline = null;
            }
        }
        passedPoints.clear();
        fixedRoutePoints.clear();
        if (nextRoadMarker != null) {
            nextRoadMarker.remove();
            nextRoadMarker.destroy();
            nextRoadMarker = null;
        }
        roadMarkView = null;
        naviInfo = null;
        lastNaviInfo = null;
        if (!isRealRoute) {
            startPoint = null;
            currentPoint = null;
            heading = defaultHeading;
            startHeading = 0;
        }

        stepLatitude = 0;
        stepLongitude = 0;
        stepHeading = 0;
        onNaviStop();
        // A pending whole-path timeout runs at once on this thread, restoring normal mode, and its
        // timer is then dropped.
        if (showWholePathTask != null) {
            AILog.d(TAG, "exec show whole path timeout task");
            showWholePathTask.run();
            cancelWholePathTimer();
        }
        wholePathShown = false;
        trafficShown = false;
        PrefHelper.setNaviMapWholeMode(LauncherApplication.getInstance(), false);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        centerX = w / 2;
        centerY = h - bottomMargin;
        if (carMarker != null) carMarker.setPositionByPixels(centerX, centerY);
        if (carDirectionMarker != null) carDirectionMarker.setPositionByPixels(centerX, centerY);
        if (aMap != null) aMap.setPointToCenter(centerX, centerY);
    }

    public void startNavi(final RouteInfo routeInfo) {
        // cancelMapUpdate posts first, so its reset runs before the start runnable on the same
        // queue. The route needs a first step with at least one point, which becomes startPoint
        // and currentPoint and receives the new car marker. getWidth and getHeight are 0 if the
        // view has not been laid out yet.
        cancelMapUpdate();
        getUpdateHandler().post(new Runnable() {

            @Override
            public void run() {
                loadRouteTextures();
                applyMapText(false);
                setCalculatedNaviPath(routeInfo);
                drawRouteLine();
                centerX = getWidth() / 2;
                centerY = getHeight() - bottomMargin;
                aMap.setPointToCenter(centerX, centerY);
                GeoPoint first = routeSteps.get(0).getPoints().get(0);
                removeCarMarkers();
                addCarMarker(new LatLng(first.getLatitude(), first.getLongitude()));
                currentPoint = first;
                startPoint = currentPoint;
                mapUpdateTask.canceled = false;
                mapUpdateTask.navEnded = false;
                getUpdateHandler().post(mapUpdateTask);
                AILog.d(TAG, "startUpdateMapTask");
            }
        });
    }

    public void recalculateRoute(final RouteInfo routeInfo) {
        // Removes overlays and restarts the route window on the new path. It keeps the car's
        // position, heading and drawn lines (isRealRoute true) and does not restart the update
        // loop.
        getUpdateHandler().post(new Runnable() {

            @Override
            public void run() {
                removeRouteOverlays();
                resetNaviState(false, true);
                setCalculatedNaviPath(routeInfo);
                drawRouteLine();
                AILog.d(TAG, "startReCalculateUpdateMapTask");
            }
        });
    }

    public void onNaviInfoUpdate(final NaviInfo naviInfo, final boolean disableAnimation) {
        // Turns one guidance update into a four-step glide from the currently shown point and
        // heading toward the new car position and direction. stepIndex is reset so MapUpdateTask
        // replays from the first step.
        getUpdateHandler().post(new Runnable() {

            @Override
            public void run() {
                if (naviInfo == null || naviInfo.getCarCoord() == null) {
                    AILog.d(TAG, "onNaviInfoUpdate null");
                    return;
                }

                if (currentPoint == null) {
                    currentPoint = naviInfo.getCarCoord();
                }
                GeoPoint target = naviInfo.getCarCoord();
                startPoint = currentPoint;
                stepLatitude = (target.getLatitude() - currentPoint.getLatitude()) / interpSteps;
                stepLongitude = (target.getLongitude() - currentPoint.getLongitude()) / interpSteps;
                startHeading = heading;
                // The change is wrapped into the range -180 to 180 so the car turns the short way.
                // Heading 350 to direction 10 gives a diff of -340, corrected to 20, which is 5
                // per step.
                float diff = naviInfo.getDirection() - heading;
                if (diff > 180) {
                    diff -= 360;
                } else if (diff < -180) {
                    diff += 360;
                }
                stepHeading = diff / interpSteps;
                stepIndex = 0;

                // The order matters. The limit and camera updates compare against the previous
                // lastNaviInfo. naviInfo is stored before drawRouteLine and updatePassedPoints
                // read it, and lastNaviInfo advances last.
                updateLimitSpeed(naviInfo);
                updateCameraMarker(ExtendsAMapView.this.lastNaviInfo, naviInfo);
                ExtendsAMapView.this.naviInfo = naviInfo;
                drawRouteLine();
                updatePassedPoints(ExtendsAMapView.this.naviInfo, ExtendsAMapView.this.lastNaviInfo);
                updateNextRoadMark();

                ExtendsAMapView.this.lastNaviInfo = ExtendsAMapView.this.naviInfo;

                // Within 50 m of the step's end the next-road label is hidden. A new label appears
                // only when the next step builds one.
                if (nextRoadMarker != null && naviInfo.getCurStepRetainDistance() <= 50) {
                    nextRoadMarker.setVisible(false);
                }

                if (carCallback != null) {
                    // Listeners get the target position but the heading as it stands before the
                    // glide, truncated to an int; 359.8 becomes 359.
                    carCallback.onNaviStateChanged(target, (int) ExtendsAMapView.this.heading, ExtendsAMapView.this.naviInfo);
                }
                if (carCallback4JC != null) {
                    carCallback4JC.onNaviStateChanged(target, (int) ExtendsAMapView.this.heading, ExtendsAMapView.this.naviInfo);
                }

            }
        });
    }

    private void updatePassedPoints(NaviInfo naviInfo, NaviInfo lastNaviInfo) {
        // Acts only when curStep differs from the previous update's step, or from 0 on the first
        // update. Every point of each finished step is appended to the 75-point queue, dropping
        // the oldest. Example: moving from step 2 to step 4 appends steps 2 and 3; a step going
        // backwards adds nothing.
        if (naviInfo == null) return;
        List<RouteInfo.RouteStep> steps = this.routeSteps;
        if (steps == null || steps.size() == 0) {
            return;
        }
        int si = 0;
        if (lastNaviInfo != null) {
            si = lastNaviInfo.getCurStep();
        }
        if (naviInfo.getCurStep() == si) return;
        for (int i = si; i < naviInfo.getCurStep(); i++) {
            List<GeoPoint> list = steps.get(i).getPoints();
            if (list == null) continue;
            for (int j = 0; j < list.size(); j++) {
                LatLng ll = new LatLng(list.get(j).getLatitude(), list.get(j).getLongitude());
                if (!passedPoints.contains(ll)) passedPoints.add(ll);
            }
        }
    }

    /**
     * The position the car is drawn at. MapUpdateTask and onNaviInfoUpdate write it on the update
     * thread, and the frame callback reads it.
     */
    private GeoPoint currentPoint;

    /**
     * 模拟导航
     */
    private int stepIndex = 0;
    /**
     * Per-tick latitude and longitude increments: one quarter of the distance to the latest
     * target.
     */
    private double stepLatitude = 0;
    private double stepLongitude = 0;

    /**
     * 设置 导航路径
     */
    private void setCalculatedNaviPath(RouteInfo naviPath) {
        // naviPath feeds the overlays and whole-path mode. routeSteps feeds the route window,
        // snapping, the travelled line and the road labels.
        this.naviPath = naviPath;
        routeSteps = naviPath.getRouteSteps();
    }

    private void drawRouteLine() {
        // Keeps the route line to a window of at most 75 upcoming points. When the window is
        // empty, it loads the first 75 from the route start. When it is filled, it slides only if
        // its last point is not the route's final point and the car has passed its middle point;
        // otherwise it returns without touching the polyline.
        NaviInfo inf = this.naviInfo;
        List<RouteInfo.RouteStep> steps = this.routeSteps;
        if (steps == null || steps.size() == 0) return;
        int totalCount = fixedRoutePoints.size();
        int offset = totalCount / 2;
        // rest counts how many new points may be added: 75 when the window is empty, otherwise 75
        // - 1 - offset. A full window gives offset 37 and rest 37.
        int rest = (offset > 0 ? (fixedRoutePoints.maxSize() - 1 - offset) : fixedRoutePoints.maxSize());
        int fromIndex = 0;
        int fromStepPointIndex = 0;
        if (totalCount > 0) {
            LatLonPoint2 first = fixedRoutePoints.get(0);
            LatLonPoint2 centerLatLngPoints = fixedRoutePoints.get(offset);
            LatLonPoint2 lastLatLngPoints = fixedRoutePoints.get(totalCount - 1);

            int lastStepIndex = steps.size() - 1;
            int lastStepPointIndex = steps.get(steps.size() - 1).getPoints().size() - 1;
            if (centerLatLngPoints != null && lastLatLngPoints != null) {
                fromIndex = centerLatLngPoints.stepIndex;
                fromStepPointIndex = centerLatLngPoints.stepPointIndex;
                int queueLastStepIndex = lastLatLngPoints.stepIndex;
                int queueLastStepPointIndex = lastLatLngPoints.stepPointIndex;
                if (queueLastStepIndex < lastStepIndex || (queueLastStepIndex == lastStepIndex && queueLastStepPointIndex < lastStepPointIndex)) {

                    int currentNaviPathStepIndex = 0;
                    int currentNaviPathStepPointIndex = 0;
                    if (inf != null) {
                        currentNaviPathStepIndex = inf.getCurStep();
                        currentNaviPathStepPointIndex = inf.getCurPoint();
                    }
                    if (fromIndex < currentNaviPathStepIndex
                            || (fromIndex == currentNaviPathStepIndex && fromStepPointIndex < currentNaviPathStepPointIndex)) {
                        AILog.d(TAG, "drawRouteLine , currentNaviPathStepIndex:" + currentNaviPathStepIndex + " ,currentNaviPathStepPointIndex:" + currentNaviPathStepPointIndex + "; queueFirstStepIndex:" + first.stepIndex + " ,queueFirstStepPointIndex:" + first.stepPointIndex + "; queueCenterStepIndex:" + fromIndex + " ,queueCenterStepPointIndex:" + fromStepPointIndex + "; queueLastStepIndex:" + queueLastStepIndex + " ,queueLastStepPointIndex:" + queueLastStepPointIndex);
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            } else {
                AILog.d(TAG, "drawRouteLine, centerLatLngPoints = " + centerLatLngPoints + " , lastLatLngPoints = " + lastLatLngPoints);
            }
        } else {
            AILog.d(TAG, "drawRouteLine, totalCount is empty! ");
        }
        boolean filled = false;
        // Walks forward from the window's middle point. Points already queued are skipped by
        // equals, and new ones are added until rest runs out. With a full window, the 38 points
        // from the middle onward are skipped and 37 new ones are added. The 37 oldest points fall
        // out, so the old middle becomes the first point.
        for (int i = fromIndex; i < steps.size(); i++) {
            List<GeoPoint> list = steps.get(i).getPoints();
            if (list != null) {
                int fromStepPointIndex1 = 0;
                if (i == fromIndex) {
                    fromStepPointIndex1 = fromStepPointIndex;
                }
                for (int j = fromStepPointIndex1; j < list.size(); j++) {
                    LatLonPoint2 point2 = new LatLonPoint2(list.get(j).getLatitude(), list.get(j).getLongitude(), i, j);
                    if (fixedRoutePoints.contains(point2)) {
                        continue;
                    }
                    rest--;
                    if (rest < 0) {
                        filled = true;
                        break;
                    }
                    fixedRoutePoints.add(point2);
                }
            }
            if (filled) {
                break;
            }
        }

        // Created once at zIndex 0 with the total-route texture, so the travelled line at zIndex 4
        // covers it.
        if (routePolyline == null) {
            PolylineOptions options = new PolylineOptions();
            options.setCustomTexture(totalRouteTexture);
            options.setUseTexture(true);
            routePolyline = aMap.addPolyline(options.width(routeWidth).setDottedLine(false).zIndex(0).geodesic(true));
        }

        AILog.d(TAG, "fixedSizeRoutePoints: " + fixedRoutePoints.size());
        Iterator<LatLonPoint2> iterator = fixedRoutePoints.iterator();
        List<LatLng> ts = new ArrayList<LatLng>(fixedRoutePoints.size());
        while (iterator.hasNext()) {
            LatLonPoint2 p = iterator.next();
            LatLng point = new LatLng(p.latitude, p.longitude);
            ts.add(point);
        }
        // The polyline is replaced with the window's points in queue order, oldest first.
        if (routePolyline.getPoints() != null) routePolyline.getPoints().clear();
        routePolyline.setPoints(ts);
    }


    @Override
    public void onMapLoaded() {
        AILog.d(TAG, "onMapLoaded");
        mapLoaded = true;
        if (this.mapLoadListener != null) {
            mapLoadListener.onMapLoaded();
        }
    }

    /**
     * 移除 路径
     */
    private void removeRoutePolyline() {
        if (routePolyline != null) {
            routePolyline.remove();
            routePolyline = null;
        }
    }

    /**
     * The distance to the next manoeuvre (m) within which the guidance warns at this speed: what
     * the car covers in 15 s, at least 100 m. 36 km/h gives 150, 72 km/h gives 300, a standstill
     * gives 100.
     */
    public static int scaleForZoom(int kmh) {
        return Math.max(100, (int) (kmh * 15 / 3.6f));
    }

    /**
     * 将 [-30, 30] 映射到 [0, 100]
     */
    public static int toPercent(float value) {
        // Nothing is clamped: 15 gives 75, while 45 gives 125 and -45 gives -25.
        return (int) ((30.0F + value) * 100.0F / 60.0F);
    }

    public void onNaviStart() {
    }

    /**
     * An empty hook. resetNaviState calls it on the update thread.
     */
    public void onNaviStop() {
    }


    /**
     * 移动地图
     */
    public void moveCameraTo(final double latitude, final double longitude, final boolean withAnim, final float zoom) {
        // Posted like the other camera work, and currentZoom is left unchanged. While the update
        // loop is following the car, its next tick replaces this camera position.
        getUpdateHandler().post(new Runnable() {

            @Override
            public void run() {
                CameraUpdate update = CameraUpdateFactory.newCameraPosition(CameraPosition.fromLatLngZoom(new LatLng(latitude, longitude), zoom));
                if (withAnim) {
                    aMap.animateCamera(update);
                } else {
                    aMap.moveCamera(update);
                }
            }
        });
    }

    /**
     * wholePathShown switches MapUpdateTask and the limit marker to overview behaviour. northUp
     * makes the camera use bearing 0 instead of the heading.
     */
    private boolean wholePathShown = false;
    private boolean northUp = false;

    /**
     * 放大地图 / 缩小地图 / 恢复默认比例 while guiding: the camera follows at the new level from the
     * next frame, between zoomNavi and zoomMax. False when the map is already at that end.
     */
    public boolean zoomIn() {
        // Example: starting at 17, calls give 18 and then 19. After that the zoom stays at 19 and
        // the call returns false.
        return setZoom(Math.min(currentZoom + 1, zoomMax));
    }

    public boolean zoomOut() {
        return setZoom(Math.max(currentZoom - 1, zoomNavi));
    }

    public boolean resetZoom() {
        return setZoom(zoomNavi);
    }

    private boolean setZoom(float zoom) {
        // Writes currentZoom directly on the caller's thread instead of posting. MapUpdateTask
        // picks it up on its next follow tick.
        boolean changed = zoom != currentZoom;
        currentZoom = zoom;
        AILog.d(TAG, "zoom " + currentZoom);
        return changed;
    }

    /** 车头朝上 (false) or 北朝上 (true); the camera turns from the next frame. */
    public void setNorthUp(boolean northUp) {
        this.northUp = northUp;
        AILog.d(TAG, "northUp " + northUp);
    }

    /**
     * 显示整条路径
     */
    public void showWholePath() {
        // Needs a path from startNavi or recalculateRoute; otherwise it only logs. It mutes
        // casting, records whole-path mode in preferences and tells both listeners. It then
        // replaces all overlays with one for the current path, hides the destination, shows map
        // text and arms the 10 s timeout that undoes all this.
        getUpdateHandler().post(new Runnable() {

            @Override
            public void run() {
                if (naviPath != null) {
                    CastManager.getInstance(null).setMuted(true);
                    wholePathShown = true;
                    PrefHelper.setNaviMapWholeMode(LauncherApplication.getInstance(), true);
                    if (carCallback != null) {
                        carCallback.onModeChanged(ExtendsAMapView.this, true);
                    }
                    if (carCallback4JC != null) {
                        carCallback4JC.onModeChanged(ExtendsAMapView.this, true);
                    }

                    removeRouteOverlays();
                    // Arguments: speed -1, refresh as new, keep all, full route width, real-time
                    // aim, clear route after refresh, update camera, and no listener.
                    BaseRouteOverlay mainOverlay = drawRouteOverlay(naviPath, -1, true, true, routeWidth, true, true, true, null);
                    if (destMarker != null) {
                        destMarker.setVisible(false);
                    }
                    applyMapText(true);
                    scheduleTimeout(mainOverlay);
                } else {
                    AILog.e(TAG, "show Whole Path failed!");
                }
            }
        });

    }

    public void showTrafficRoad(boolean show) {
        // The public form never forces, so a request matching the current state is ignored.
        showTrafficRoad(show, false);
    }

    /**
     * 显示 路况
     */
    private void showTrafficRoad(final boolean show, final boolean force) {
        // Redraws overlays for the current path. Turning traffic on hides the destination and
        // draws an overlay without moving the camera; turning it off only removes overlays. force
        // redraws even when the state is unchanged, which the whole-path timeout uses to restore
        // the earlier look.
        getUpdateHandler().post(new Runnable() {

            @Override
            public void run() {

                if (naviPath == null) {
                    AILog.d(TAG, "doShowTrafficRoad return, mNaviPath=null");
                    return;
                }

                if (!force && show == trafficShown) {
                    AILog.d(TAG, "doShowTrafficRoad return , no change state.");
                    return;
                }

                removeRouteOverlays();
                trafficShown = show;
                if (show) {
                    if (destMarker != null) {
                        destMarker.setVisible(false);
                    }
                    int restDistance = 0;
                    if (naviInfo != null) {
                        restDistance = naviInfo.getPathRetainDistance();
                    }
                    final int passedDistance = (restDistance > 0 ? naviPath.getAllLength() - restDistance : 0);
                    PoiInfo poiInfo = NaviManager.getInstance().getStartPoiInfo();
                    PoiInfo poiInfo2 = NaviManager.getInstance().getDestPoiInfo();
                    drawRouteOverlay(naviPath, -1, true, true, routeWidth, true, false, false, null);
                }
                AILog.d(TAG, "doShowTrafficRoad " + show);
            }
        });
    }


    /**
     * Fires on the Timer's own thread after the delay and hands its work to the update thread, or
     * runs directly on the update thread from resetNaviState.
     */
    private class RouteTimeoutTask extends TimerTask {
        /**
         * The overlay drawn for the overview. It is removed from routeOverlays when the timeout
         * fires.
         */
        private BaseRouteOverlay overlay;

        public RouteTimeoutTask(BaseRouteOverlay overlay) {
            this.overlay = overlay;
        }

        @Override
        public void run() {
            Handler handler = updateHandler;
            if (handler == null) return;
            if (Looper.myLooper() != handler.getLooper()) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Only the task still stored in showWholePathTask acts, so a timer
                        // replaced by a newer showWholePath does nothing. The timer state is
                        // cleared before the body runs here on the update thread.
                        if (showWholePathTask == RouteTimeoutTask.this) {
                            cancelWholePathTimer();
                            RouteTimeoutTask.this.run();
                        }
                    }
                });
                return;
            }
            // Leaves whole-path mode: drops the overview overlay, tells the listeners, shows the
            // destination again, hides map text and forces a redraw with the saved traffic state.
            wholePathShown = false;
            PrefHelper.setNaviMapWholeMode(LauncherApplication.getInstance(), false);

            if (overlay != null) {//destroy created temporary
                // indexOfValue compares by identity, so only this exact overlay is removed.
                int index = routeOverlays.indexOfValue(overlay);
                if (index >= 0 && index < ExtendsAMapView.this.routeOverlays.size()) {
                    routeOverlays.removeAt(index);
                    overlay.removeFromMap();
                    overlay = null;
                }

            }

            if (carCallback != null) {
                carCallback.onModeChanged(ExtendsAMapView.this, false);
            }
            if (carCallback4JC != null) {
                carCallback4JC.onModeChanged(ExtendsAMapView.this, false);
            }
            if (destMarker != null) {
                destMarker.setVisible(true);
            }
            applyMapText(false);
            showTrafficRoad(trafficShown, true);
        }
    }

    private void cancelWholePathTimer() {
        // Cancels both the task and its Timer; Timer.cancel also ends the timer's thread. When
        // nothing is armed, both fields are already null and nothing happens.
        if (showWholePathTask != null) {
            showWholePathTask.cancel();
            showWholePathTask = null;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private void scheduleTimeout(BaseRouteOverlay mainOverlay) {
        // Each overview gets a fresh Timer, and any earlier one is cancelled first, so only one
        // timeout is pending. It fires once after 10000 ms.
        cancelWholePathTimer();
        timer = new Timer();
        showWholePathTask = new RouteTimeoutTask(mainOverlay);
        timer.schedule(showWholePathTask, 10000);
    }

    /**
     * 地图加载成功监听（接口）
     */
    public interface MapLoadListener {
        /**
         * Set by startMap or setOnMapLoadListener and cleared by destroyMap. onMapLoaded forwards
         * to it when it is set.
         */
        void onMapLoaded();
    }

    public void setOnMapLoadListener(MapLoadListener listener) {
        this.mapLoadListener = listener;
    }

    /**
     * CREATE after onCreate, PAUSE or RESUME as lifecycle messages arrive, and RELEASE after
     * onDestroy. RELEASE is final, because every lifecycle branch requires isMapAlive.
     */
    private enum State {
        CREATE,
        PAUSE,
        RESUME,
        RELEASE;
    }
}
