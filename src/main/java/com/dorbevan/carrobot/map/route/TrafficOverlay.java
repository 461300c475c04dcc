/*
 * Draws the car's position and heading on an AMap map with live traffic, and keeps the camera
 * following the car. Locations enter through updateLocation, which converts coordinates, lazily
 * creates the car and direction markers, places them and calls refreshMap, which hands off to
 * updateCamera. updateCamera rotates the markers and moves the camera with the car's bearing
 * (head-up) or north fixed (north-up), or hides the markers when overlayEnabled is false. Zoom is
 * persisted through PrefHelper and mirrored in mapLevel. Route display, POI moves and a 15-second
 * timeout toggle overlayEnabled, posting their map work to the view's update handler.
 */
package com.dorbevan.carrobot.map.route;

import android.content.Context;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.dorbevan.aibase.common.AILog;
import com.dorbevan.aibase.common.logger.LogLevel;
import com.dorbevan.ailbs.bean.GeoPoint;
import com.dorbevan.ailbs.bean.PoiInfo;
import com.dorbevan.ailbs.bean.RouteInfo;
import com.dorbevan.ailbs.city.AreaCodeManager;
import com.dorbevan.ailbs.location.data.AILocation;
import com.dorbevan.carrobot.LauncherApplication;
import com.dorbevan.carrobot.R;
import com.dorbevan.carrobot.amap.FrameCallback;
import com.dorbevan.carrobot.amap.LocationManager2;
import com.dorbevan.carrobot.amap.MarkerFactory;
import com.dorbevan.carrobot.amap.MarkerType;
import com.dorbevan.carrobot.bean.CarStatus;
import com.dorbevan.carrobot.model.StatusModel;
import com.dorbevan.carrobot.tts.TTSManager;
import com.dorbevan.carrobot.tts.bean.EDogTTSInfo;
import com.dorbevan.carrobot.ui.navigation.ExtendsAMapView;
import com.dorbevan.carrobot.ui.screen.manager.TrafficManager;
import com.dorbevan.util.PrefHelper;

import java.util.Timer;
import java.util.TimerTask;

public class TrafficOverlay implements FrameCallback {
    private final int priority = 1;
    private AMap aMap;
    private Context context;
    private Marker carMarker, directionMarker;
    private LatLng location;
    private float bearing;
    private ExtendsAMapView mapView;
    /**
     * Current zoom: restored from preferences in the constructor, then changed by the zoom methods
     * and by camera moves while in the TRAFFIC state.
     */
    private float mapLevel = 0;
    /**
     * True keeps the camera bearing on the car's heading; false keeps north up. Persisted through
     * PrefHelper.
     */
    private boolean carHeadup = false;
    private boolean followCar = true;//是否跟随车辆
    /**
     * Read only when the markers are first created, so setCarIcons after that does not change
     * markers already on the map.
     */
    private int carIconRes = R.drawable.ic_nav_current, directionIconRes = R.drawable.navigation_car_direction_icon;
    /**
     * Pixel distances from the bottom edge where the car is anchored while following, one for each
     * orientation.
     */
    private int northUpMargin = 0, headUpMargin = 0;

    public TrafficOverlay(ExtendsAMapView mapView, Context context) {
        this.mapView = mapView;
        this.context = context;
        // With a null view, aMap stays null and the aMap-guarded methods do nothing.
        if(this.mapView != null) {
            this.aMap = mapView.getMap();
            this.mapView.addMapUpdateListener(this);
            aMap.setTrafficEnabled(true);
            // Saves the zoom only while trafficState is TRAFFIC; trafficState is null until
            // setTrafficState is called, so earlier camera moves are not saved.
            mapView.getMap().setOnCameraChangeListener(new AMap.OnCameraChangeListener() {
                @Override
                public void onCameraChange(CameraPosition cameraPosition) {

                }

                @Override
                public void onCameraChangeFinish(CameraPosition cameraPosition) {
                    if(trafficState == TrafficManager.TrafficState.TRAFFIC) {
                        mapLevel = cameraPosition.zoom;
                        PrefHelper.setTrafficMapZoom(LauncherApplication.getAppContext(), mapLevel);
                    }
                }
            });
        }

        headUpMargin = context.getResources().getDimensionPixelSize(R.dimen.traffic_car_headhup_margin_bottom);
        northUpMargin = context.getResources().getDimensionPixelSize(R.dimen.traffic_car_northup_margin_bottom);

        // Stored preferences override the field defaults for zoom and orientation.
        mapLevel = PrefHelper.getTrafficMapZoom(context);
        carHeadup = PrefHelper.isTrafficDirection(context);
        AILog.d("TrafficOverLay", "TrafficOverLay init, mapLevel:" + mapLevel + " ,carHeadup:" + carHeadup);
    }

    public void setMapTouchListener(AMap.OnMapTouchListener listener) {
        if(aMap != null) {
            aMap.setOnMapTouchListener(listener);
        }
    }

    /**
     * 车头朝上
     */
    public boolean enableHeadUp() {
        // Persists and re-animates only on an actual change; the return value is always true.
        if(!carHeadup) {
            PrefHelper.setTrafficDirection(context, true);
            carHeadup = true;
            refreshMap(true);
        }
        return carHeadup;
    }

    /**
     * 正北朝上
     */
    public boolean enableNorthUp() {
        // Mirror of enableHeadUp; always returns false.
        if(carHeadup) {
            PrefHelper.setTrafficDirection(context, false);
            carHeadup = false;
            refreshMap(true);
        }
        return carHeadup;
    }

    /**
     * 放大
     */
    public float zoomIn() {
        // Starts from the stored zoom, not mapLevel, and truncates it: a stored 15.6 becomes 16, a
        // stored 18.5 becomes 19 with no announcement, and 19 becomes 20, which is clamped back to
        // 19 and announced.
        int zoom = (int)(PrefHelper.getTrafficMapZoom(context) + 1);
        if(zoom > 19) {
            zoom = 19;
            TTSManager.getInstance().speak(new EDogTTSInfo("已经是最大级别了"));
        }
        PrefHelper.setTrafficMapZoom(context, zoom);
        mapLevel = zoom;
        updateCamera(true, mapLevel);

        return mapLevel;
    }

    /**
     * 缩小
     */
    public float zoomOut() {
        // Same truncation downward: a stored 10.4 gives 9, which is clamped to 10 and announced.
        int zoom = (int)(PrefHelper.getTrafficMapZoom(context) - 1);
        if(zoom < 10) {
            zoom = 10;
            TTSManager.getInstance().speak(new EDogTTSInfo("已经是最小级别了"));
        }
        PrefHelper.setTrafficMapZoom(context, zoom);
        mapLevel = zoom;
        updateCamera(true, mapLevel);

        return mapLevel;
    }

    public float resetZoom() {
        // Still resets and animates when the zoom is already 15; the only difference is the spoken
        // notice.
        if(PrefHelper.getTrafficMapZoom(context) == 15f) {
            TTSManager.getInstance().speak(new EDogTTSInfo("已经是默认级别了"));
        }
        PrefHelper.setTrafficMapZoom(context, 15f);
        mapLevel = 15f;
        updateCamera(true, mapLevel);

        return mapLevel;
    }

    @Override
    public void onFrame() {

    }

    public void onLocationChange(AILocation location) {
        updateLocation(location, true);
    }

    /**
     * When update is true the point is converted through AreaCodeManager.toLocalPoint; when false
     * the coordinates are used as given.
     */
    public void updateLocation(AILocation location, boolean update) {
        if(location != null && aMap != null) {
            GeoPoint pt;
            if(update) {
                pt = AreaCodeManager.get().toLocalPoint(new GeoPoint(location.getLongitude(), location.getLatitude()));
            } else {
                pt = new GeoPoint(location.getLongitude(), location.getLatitude());
            }
            LatLng ggLatlng = new LatLng(pt.getLatitude(), pt.getLongitude());
            // Only points with both latitude and longitude above zero are shown, so a 0,0 fix is
            // dropped.
            if (ggLatlng.latitude > 0 && ggLatlng.longitude > 0) {
                this.location = ggLatlng;

                // The heading is taken only while the car is moving, so a stopped car keeps its
                // last bearing.
                if(getBearingOffset() > 0.0f) {
                    this.bearing = location.getBearing();
                }

                // Must run before setPosition, because the markers do not exist until the first
                // accepted location.
                createMarkers();
                if(followCar) {
                    // Anchors the car at the horizontal center, marginBottom pixels above the
                    // bottom; a 720 px tall view with a 200 px margin puts it at y 520.
                    int marginBottom = carHeadup ? headUpMargin : northUpMargin;
                    int offsetX = mapView.getWidth() / 2;
                    int offsetY = mapView.getHeight() - marginBottom;
                    aMap.setPointToCenter(offsetX, offsetY);
                }
                carMarker.setPosition(ggLatlng);
                carMarker.setVisible(true);
                directionMarker.setPosition(ggLatlng);
                directionMarker.setVisible(true);
                AILog.d("TrafficOverLay", "onLocationChange updateMap...");
                refreshMap(false);
            }
        }
    }

    /**
     * Returns a speed, using the OBD reading when available and the current speed otherwise; only
     * its sign is used here.
     */
    private float getBearingOffset() {
        CarStatus carStatus = StatusModel.getInstance().getStatus();
        return carStatus.hasObdData() ? carStatus.getObdSpeed() : carStatus.getCurrentSpeed();
    }

    private TrafficManager.TrafficState trafficState;

    public void setTrafficState(TrafficManager.TrafficState state) {
        this.trafficState = state;
    }

    public void setCarIcons(int current, int direction) {
        this.carIconRes = current;
        this.directionIconRes = direction;
    }

    /**
     * Both markers are created together and centered on the point, so checking carMarker alone
     * covers both.
     */
    private void createMarkers() {
        if(carMarker == null) {
            carMarker = MarkerFactory.createMarker(context, aMap,
                    new MarkerType(MarkerType.Type.Bitmap, location, 0.5f, 0.5f, carIconRes), true);
            directionMarker = MarkerFactory.createMarker(context, aMap,
                    new MarkerType(MarkerType.Type.Bitmap, location, 0.5f, 0.5f, directionIconRes), true);
            AILog.d("TrafficOverLay", "createMarker");
        }
    }


    /**
     * Uses the persisted zoom rather than mapLevel.
     */
    private void refreshMap(boolean animate) {
        AILog.d("TrafficOverLay", "onLocationChange aMap:" + aMap);
        if(aMap != null) {
            updateCamera(animate, PrefHelper.getTrafficMapZoom(LauncherApplication.getAppContext()));
        }
    }

    /**
     * Does nothing until both markers exist, so calls before the first accepted location have no
     * effect.
     */
    private void updateCamera(boolean anim, float zoom) {
        if(aMap != null && carMarker != null && directionMarker != null) {
            if(overlayEnabled) {
                showCarMarker(true);
                CameraUpdate update = null;
                // Head-up: with a bearing of 90 the car marker turns to 270, the direction marker
                // to 90 and the camera bearing to 90, all with a 15° tilt.
                if(carHeadup) {
                    float rotateAngle = 360 - bearing;
                    if(carMarker.getRotateAngle() != rotateAngle) {
                        carMarker.setRotateAngle(rotateAngle);
                    }
                    if(directionMarker.getRotateAngle() != bearing) {
                        directionMarker.setRotateAngle(bearing);
                    }
                    // Without a known location, head-up builds no camera update, even when not
                    // following the car.
                    if(location != null) {
                        // When not following, the camera keeps its current target and only zoom,
                        // tilt and bearing change.
                        if(followCar) {
                            if(location != null)
                                update = CameraUpdateFactory.newCameraPosition(new CameraPosition(location, zoom, 15f, bearing));
                        } else if(mapView != null) {
                            update = CameraUpdateFactory.newCameraPosition(new CameraPosition(mapView.getMap().getCameraPosition().target, zoom, 15f, bearing));
                        }
                    }
                } else {
                    float rotateAngle = 360 - bearing;
                    if(carMarker.getRotateAngle() != rotateAngle) {
                        carMarker.setRotateAngle(rotateAngle);
                    }
                    // North-up: the direction marker and the camera bearing stay at 0.
                    if(directionMarker.getRotateAngle() != 0.0f) {
                        directionMarker.setRotateAngle(0.0f);
                    }
                    if(followCar) {
                        if(location != null)
                            update = CameraUpdateFactory.newCameraPosition(new CameraPosition(location, zoom, 15f, 0.0f));
                    } else if(mapView != null) {
                        update = CameraUpdateFactory.newCameraPosition(new CameraPosition(mapView.getMap().getCameraPosition().target, zoom, 15f, 0.0f));
                    }
                }
                if(update != null) {
                    if(anim) {
                        aMap.animateCamera(update);
                    } else {
                        aMap.moveCamera(update);
                    }
                }
            } else {
                showCarMarker(false);
            }
        }
    }

    private void showCarMarker(boolean show) {
        // Visibility is set only when it differs from the requested state.
        if(carMarker != null && carMarker.isVisible() != show) {
            carMarker.setVisible(show);
        }
        if(directionMarker != null && directionMarker.isVisible() != show) {
            directionMarker.setVisible(show);
        }
        AILog.d("TrafficOverLay", "showCarMarker show:" + show);
    }

    /**
     * Clearing both markers lets a later updateLocation create them again through createMarkers.
     */
    public void release() {
        AILog.d("TrafficOverLay", "release");
        if(carMarker != null) {
            carMarker.remove();
            carMarker.destroy();
            carMarker = null;
        }

        if(directionMarker != null) {
            directionMarker.remove();
            directionMarker.destroy();
            directionMarker = null;
        }

        if(aMap != null) {
            aMap.setTrafficEnabled(false);
        }
        location = null;
    }

    /**
     * Shows map labels, then replays the last known position.
     */
    public void onMapLoaded() {
        AILog.d("TrafficOverLay", "onMapLoaded", LogLevel.RELEASE);
        mapView.setMapTextVisible(true);
        restoreLastPosition();
    }

    /**
     * Re-enables the overlay and replays the last POI as a location without the transform. Its
     * bearing is taken from getBearing.
     */
    private void restoreLastPosition() {
        overlayEnabled = true;
        PoiInfo lastInfo = LocationManager2.getInstance().getCurrentPoi();
        AILog.d("TrafficOverLay", "restoreLastPosition, lastPoiInfo:" + lastInfo, LogLevel.RELEASE);
        if (lastInfo != null) {
            float bearing = LocationManager2.getInstance().getBearing();
            AILocation ailocation = new AILocation("lbs");
            ailocation.setBearing(bearing);
            ailocation.setLatitude(lastInfo.getLatitude());
            ailocation.setLongitude(lastInfo.getLongitude());
            updateLocation(ailocation, false);
        }
    }

    private void setTrafficEnabled(boolean enabled) {
        mapView.getMap().setTrafficEnabled(enabled);
        AILog.d("TrafficOverLay", "setTrafficEnabled: " + enabled, LogLevel.RELEASE);
    }

    /**
     * Later location updates no longer move the camera target; setFollowMode turns following back
     * on.
     */
    public void disableFollow() {
        followCar = false;
    }

    public boolean isFollowCar() {
        return followCar;
    }

    private boolean overlayEnabled = true;//是否开启car覆盖物

    /**
     * Navigation uses a fixed zoom of 15 without saving it; otherwise the stored mapLevel is used.
     */
    public void setFollowMode(boolean isNavigating) {
        followCar = true;
        if(isNavigating) {
            updateCamera(true, 15);
        } else {
            updateCamera(true, mapLevel);
        }
    }

    /**
     * stopRoute is posted to the handler, so its camera update runs after this method's own call.
     * The timeout is cancelled before its listener is cleared.
     */
    public void resetToInitState() {
        AILog.d("TrafficOverLay", "mapToInitState", LogLevel.RELEASE);
        setTrafficEnabled(true);
        stopRoute();
        cancelTimeout();
        moveFinishListener = null;
        overlayEnabled = true;
        updateCamera(true, mapLevel);
    }

    /**
     * Runs on the update handler: hides the car markers and turns traffic off before the route is
     * drawn.
     */
    public void startRoute(final RouteInfo route) {
        mapView.getUpdateHandler().post(new Runnable() {
            @Override
            public void run() {
                overlayEnabled = false;
                setTrafficEnabled(false);
                updateCamera(true, mapLevel);
                mapView.showRoute(route, -1, true, true, true, true, null);
            }
        });
    }

    /**
     * Reverse of startRoute: shows the car markers again, turns traffic on and removes the route
     * overlay.
     */
    public void stopRoute() {
        mapView.getUpdateHandler().post(new Runnable() {
            @Override
            public void run() {
                overlayEnabled = true;
                setTrafficEnabled(true);
                updateCamera(true, mapLevel);
                mapView.removeRouteTrafficOverlay();
            }
        });
    }

    private OnMoveFinishListener moveFinishListener;
    /**
     * overlayEnabled is cleared on the caller's thread, so the posted refreshMap hides the car
     * markers. The listener is only stored here; startTimeout must be called afterwards for the
     * timeout task to receive it.
     */
    public void moveToPoi(final PoiInfo poi, OnMoveFinishListener listener) {
        overlayEnabled = false;
        moveFinishListener = listener;
        mapView.getUpdateHandler().post(new Runnable() {
            @Override
            public void run() {
                refreshMap(true);
                if(poi != null) {
                    // Zooms one level past the default traffic zoom.
                    mapView.moveCameraTo(poi.getLatitude(), poi.getLongitude(), true, PrefHelper.getDefaultTrafficMapZoom() + 1);
                }
            }
        });
    }

    private Timer timeoutTimer;
    private MoveTimeoutTask timeoutTask;
    /**
     * Cancels both the task and its Timer; does nothing when neither is pending.
     */
    public void cancelTimeout() {
        if(timeoutTask != null) {
            timeoutTask.cancel();
            timeoutTask = null;
        }
        if(timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
    }

    /**
     * Replaces any pending timeout with one that fires once after 15 seconds, using the listener
     * stored at this moment.
     */
    public void startTimeout() {
        cancelTimeout();
        timeoutTimer = new Timer();
        timeoutTask = new MoveTimeoutTask(moveFinishListener);
        // Gives the task its Timer so the task can stop that Timer's thread once it fires.
        timeoutTask.timer = timeoutTimer;

        timeoutTimer.schedule(timeoutTask, 15 * 1000);
    }

    /**
     * Fires on the Timer thread and posts its work to the update handler. It re-enables the
     * overlay, refreshes the map and then notifies the listener.
     */
    private class MoveTimeoutTask extends TimerTask {

        public MoveTimeoutTask(OnMoveFinishListener listener) {
            this.listener = listener;
        }

        private OnMoveFinishListener listener;
        private Timer timer;
        @Override
        public void run() {
            AILog.d("TrafficOverLay", "MoveToPointTimeoutTask timeout.");
            // Cancelling its own Timer ends the one-shot Timer thread after this single run.
            if(timer != null) {
                timer.cancel();
            }
            mapView.getUpdateHandler().post(new Runnable() {
                @Override
                public void run() {
                    overlayEnabled = true;
                    refreshMap(true);
                    if(listener != null) {
                        listener.onMoveFinish();
                    }
                }
            });
        }
    }

    /**
     * Called once the map has settled after a POI move, via the timeout task.
     */
    public static interface OnMoveFinishListener {
        void onMoveFinish();
    }
}
