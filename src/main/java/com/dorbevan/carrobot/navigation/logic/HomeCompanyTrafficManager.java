/*
 * Keeps a cached traffic summary for the drive from the latest start point to the saved home
 * address and to the saved company address, and reports it to one weakly held listener.
 * setListener loads both addresses from preferences and replays whatever is cached. refreshRoutes
 * replays the cache again and, when forced, starts a route search for each target that needs one.
 * The search callbacks turn the first returned route into a snapshot, store it and notify the
 * listener. Voice-command JSON helpers read and store the two addresses; storing a changed address
 * drops that target's cache so the next refresh searches again.
 */
package com.dorbevan.carrobot.navigation.logic;

import android.content.Context;
import android.text.TextUtils;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.ailbs.base.Cancelable;
import com.dorbevan.ailbs.base.QueryOption;
import com.dorbevan.ailbs.base.QueryResult;
import com.dorbevan.ailbs.base.callback.ResultCallback;
import com.dorbevan.ailbs.bean.PoiInfo;
import com.dorbevan.ailbs.bean.RouteInfo;
import com.dorbevan.ailbs.bean.TrafficStatus;
import com.dorbevan.ailbs.bean.TrafficStatus.Status;
import com.dorbevan.ailbs.route.RouteSearchEntry;
import com.dorbevan.ailbs.route.base.RouteStrategy;
import com.dorbevan.ailbs.route.request.RouteRequest;
import com.dorbevan.ailbs.route.result.RouteResult;
import com.dorbevan.carrobot.LauncherApplication;
import com.dorbevan.carrobot.MapEnv;
import com.dorbevan.carrobot.amap.geometry.GeoUtils;
import com.dorbevan.carrobot.countly.CountlyTracker;
import com.dorbevan.carrobot.countly.EventNameMapper;
import com.dorbevan.carrobot.ui.screen.manager.NaviManager;
import com.dorbevan.util.PrefHelper;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

public class HomeCompanyTrafficManager {
    /**
     * Volatile so the double-checked locking in getInstance() never hands out a half-built
     * instance.
     */
    private static volatile HomeCompanyTrafficManager instance;
    private PoiInfo homePoi;
    private PoiInfo companyPoi;
    private TrafficSnapshot homeTraffic;
    private TrafficSnapshot companyTraffic;
    /**
     * Non-null while a search is in flight; refreshRoutes will not start a second search for the
     * same target until a callback or cancelCalculateRouteTask clears it.
     */
    private Cancelable homeRouteTask = null;
    private Cancelable companyRouteTask = null;
    /**
     * Set only by a successful search and cleared when the address changes; together with the
     * timestamp below, it decides whether a refresh may reuse the cached result.
     */
    private boolean homeRouteReady = false;
    private boolean companyRouteReady = false;
    /**
     * Wall-clock time of the last successful search, in ms, compared with the 600000 ms (10
     * minute) freshness window in refreshRoutes.
     */
    private long homeRouteTime = 0;
    private long companyRouteTime = 0;
    /**
     * Weak, so holding the listener in this singleton does not keep it alive; every notify checks
     * that the referent is still there.
     */
    private WeakReference<TrafficListener> listenerRef;

    private enum Type {
        HOME,
        COMPANY
    }

    public interface TrafficListener {
        void onHomeUnavailable();

        void onHomeTraffic(int length, int time, Map<Integer, Status> map);

        void onCompanyUnavailable();

        void onCompanyTraffic(int length, int time, Map<Integer, Status> map);
    }

    /**
     * Holds one route's total length, total time and per-segment traffic map, as built by
     * buildTrafficSnapshot.
     */
    private class TrafficSnapshot {
        private int length = 0;
        private Map<Integer, Status> statuses = null;
        private int time = 0;

        public TrafficSnapshot(int length, int time, Map<Integer, Status> map) {
            this.length = length;
            this.time = time;
            this.statuses = map;
        }
    }

    private HomeCompanyTrafficManager() {
    }

    /**
     * The first check skips the lock once the instance exists, and the second inside the lock
     * stops two racing threads from each creating one.
     */
    public static HomeCompanyTrafficManager getInstance() {
        if (instance == null) {
            synchronized (HomeCompanyTrafficManager.class) {
                if (instance == null) {
                    instance = new HomeCompanyTrafficManager();
                }
            }
        }
        return instance;
    }

    /**
     * Addresses are read here and in setCommSite, so refreshRoutes has no target to search for
     * until one of them has run. The listener then gets the cached state, or an unavailable
     * callback, for each target straight away.
     */
    public void setListener(Context context, WeakReference<TrafficListener> listener) {
        this.listenerRef = listener;
        this.homePoi = PrefHelper.getHomeAddress(LauncherApplication.getAppContext());
        this.companyPoi = PrefHelper.getCompanyAddress(LauncherApplication.getAppContext());
        if (this.homeTraffic != null) {
            notifyTraffic(this.homeTraffic, Type.HOME);
        } else {
            notifyTrafficUnavailable(Type.HOME);
        }
        if (this.companyTraffic != null) {
            notifyTraffic(this.companyTraffic, Type.COMPANY);
        } else {
            notifyTrafficUnavailable(Type.COMPANY);
        }
    }

    /**
     * Nulling each task, not just cancelling it, is what lets the next forced refresh start a new
     * search for that target.
     */
    public void cancelCalculateRouteTask() {
        if (!(this.homeRouteTask == null && this.companyRouteTask == null)) {
            AILog.d("HomeCompanyTrafficManager", "cancelCalculateRouteTask");
        }
        if (this.homeRouteTask != null) {
            this.homeRouteTask.cancel();
            this.homeRouteTask = null;
        }
        if (this.companyRouteTask != null) {
            this.companyRouteTask.cancel();
            this.companyRouteTask = null;
        }
    }

    public void refresh() {
        refreshRoutes(true);
    }

    /**
     * The listener gets the cached home state before any new search starts, and the company state
     * likewise, so it always has something to show. With force false, the method only replays the
     * cache.
     */
    public void refreshRoutes(boolean force) {
        AILog.d("HomeCompanyTrafficManager", "ini mHomePoiInfo :" + this.homePoi);
        AILog.d("HomeCompanyTrafficManager", "ini mCompanyPoiInfo :" + this.companyPoi);
        if (this.homeTraffic != null) {
            notifyTraffic(this.homeTraffic, Type.HOME);
        } else {
            notifyTrafficUnavailable(Type.HOME);
        }
        // Searches use the congestion-avoiding strategy once the user has used it before, and the
        // default driving strategy otherwise.
        RouteStrategy strategy;
        if (PrefHelper.hasUsedAvoidCongestionStrategy(LauncherApplication.getAppContext())) {
            strategy = RouteStrategy.AvoidCongestionAndFast;
        } else {
            strategy = RouteStrategy.DrivingDefault;
        }
        PoiInfo startPoi = NaviManager.getInstance().getLatestStartPOI();
        if (force && this.homePoi != null && startPoi != null) {
            long gap = GeoUtils.distanceMeters(startPoi.getLatitude(), startPoi.getLongitude(), this.homePoi.getLatitude(), this.homePoi.getLongitude());
            // A search starts only if the start point is over 1000 m from home, no home search is
            // running, and there is no result yet or the last one is over 10 minutes old. For
            // example, a start 800 m away, or a result from 5 minutes ago, means no new search.
            if (gap > 1000 && this.homeRouteTask == null && (!this.homeRouteReady || System.currentTimeMillis() - this.homeRouteTime > 600000)) {
                RouteRequest request = new RouteRequest();
                request.setStart(startPoi);
                request.setEnd(this.homePoi);
                request.setStrategies(new RouteStrategy[]{strategy});
                this.homeRouteTask = RouteSearchEntry.searchNaviRoute(request, new HomeRouteCallback(), MapEnv.getSearchEngine(LauncherApplication.getAppContext()));
            }
        }
        if (this.companyTraffic != null) {
            notifyTraffic(this.companyTraffic, Type.COMPANY);
        } else {
            notifyTrafficUnavailable(Type.COMPANY);
        }
        if (force && this.companyPoi != null && startPoi != null) {
            long gap = GeoUtils.distanceMeters(startPoi.getLatitude(), startPoi.getLongitude(), this.companyPoi.getLatitude(), this.companyPoi.getLongitude());
            // The same rules as for home apply to the company route, with its own task, ready flag
            // and timestamp.
            if (gap > 1000 && this.companyRouteTask == null && (!this.companyRouteReady || System.currentTimeMillis() - this.companyRouteTime > 600000)) {
                RouteRequest request = new RouteRequest();
                request.setStart(startPoi);
                request.setEnd(this.companyPoi);
                request.setStrategies(new RouteStrategy[]{strategy});
                this.companyRouteTask = RouteSearchEntry.searchNaviRoute(request, new CompanyRouteCallback(), MapEnv.getSearchEngine(LauncherApplication.getAppContext()));
            }
        }
    }

    /**
     * Returns true for any non-empty isCommSite value, but reports an analytics event only for
     * home or company; a missing key or null object returns false.
     */
    public boolean handleGoToCommSite(JSONObject jsobj) {
        if (jsobj != null) {
            String commStite = jsobj.optString("isCommSite", null);
            if (!TextUtils.isEmpty(commStite)) {
                if ("home".equals(commStite)) {
                    CountlyTracker.reportEvent(EventNameMapper.buildEvent("Navi", "gohome"));
                } else if ("company".equals(commStite)) {
                    CountlyTracker.reportEvent(EventNameMapper.buildEvent("Navi", "goCompany"));
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Matches only setCommSite commands whose value is home or company; isCommSite commands are
     * handled by handleGoToCommSite and resolveCommSite.
     */
    public boolean isCommSiteCommand(JSONObject jsobj) {
        return isSetHome(jsobj) || isSetCompany(jsobj);
    }

    public boolean isSetHome(JSONObject jsobj) {
        return jsobj != null && "home".equals(jsobj.optString("setCommSite", null));
    }

    public boolean isSetCompany(JSONObject jsobj) {
        return jsobj != null && "company".equals(jsobj.optString("setCommSite", null));
    }

    /**
     * A null POI is not saved to preferences but still clears the cache and the in-memory address.
     * Any setCommSite value other than home or company changes nothing.
     */
    public void setCommSite(PoiInfo poiInfo, JSONObject jsobj) {
        boolean needFresh = true;
        if (jsobj != null) {
            String commStite = jsobj.optString("setCommSite", null);
            if (!TextUtils.isEmpty(commStite)) {
                if ("home".equals(commStite)) {
                    if (poiInfo != null) {
                        PrefHelper.setHomeAddress(LauncherApplication.getAppContext(), poiInfo);
                        // Re-setting the same address (by equals) keeps the cached traffic and any
                        // search already running.
                        if (poiInfo.equals(this.homePoi)) {
                            needFresh = false;
                        }
                    }
                    // Cancelling the running search and clearing the ready flag and snapshot makes
                    // the next forced refresh search for the new address at once, rather than
                    // reuse old data.
                    if (needFresh) {
                        if (this.homeRouteTask != null) {
                            this.homeRouteTask.cancel();
                            this.homeRouteTask = null;
                        }
                        this.homeRouteReady = false;
                        this.homeTraffic = null;
                    }
                    // No listener call or refresh happens here; the cleared cache shows up as
                    // unavailable on the next refresh or setListener.
                    this.homePoi = poiInfo;
                    AILog.d("HomeCompanyTrafficManager", "mHomePoiInfo:" + poiInfo);
                } else if ("company".equals(commStite)) {
                    if (poiInfo != null) {
                        PrefHelper.setCompanyAddress(LauncherApplication.getAppContext(), poiInfo);
                        if (poiInfo.equals(this.companyPoi)) {
                            needFresh = false;
                        }
                    }
                    if (needFresh) {
                        if (this.companyRouteTask != null) {
                            this.companyRouteTask.cancel();
                            this.companyRouteTask = null;
                        }
                        this.companyRouteReady = false;
                        this.companyTraffic = null;
                    }
                    this.companyPoi = poiInfo;
                    AILog.d("HomeCompanyTrafficManager", "mCompanyPoiInfo:" + poiInfo);
                }
            }
        }
    }

    /**
     * Swaps the given POI for the stored home or company address when the command names one and
     * that address exists; otherwise the given POI is returned as is.
     */
    public PoiInfo resolveCommSite(PoiInfo poiInfo, JSONObject jsobj) {
        if (jsobj != null) {
            String commStite = jsobj.optString("isCommSite", null);
            if (!TextUtils.isEmpty(commStite)) {
                if ("home".equals(commStite)) {
                    PoiInfo storedHome = PrefHelper.getHomeAddress(LauncherApplication.getAppContext());
                    if (storedHome != null) {
                        poiInfo = storedHome;
                    }
                    AILog.d("HomeCompanyTrafficManager", "mHomePoiInfo:" + poiInfo);
                } else if ("company".equals(commStite)) {
                    PoiInfo storedCompany = PrefHelper.getCompanyAddress(LauncherApplication.getAppContext());
                    if (storedCompany != null) {
                        poiInfo = storedCompany;
                    }
                    AILog.d("HomeCompanyTrafficManager", "mCompanyPoiInfo:" + poiInfo);
                }
            }
        }
        return poiInfo;
    }

    /**
     * Turns a route into a snapshot whose map keys are cumulative distances along the route, each
     * holding the status of the segment that ends there.
     */
    private TrafficSnapshot buildTrafficSnapshot(RouteInfo routeInfo) {
        int length = routeInfo.getAllLength();
        int time = routeInfo.getAllTime();
        // A TreeMap keeps keys in ascending order, so iterating the map walks the segments from
        // start to end.
        Map<Integer, Status> statusStaps = new TreeMap();
        try {
            List<TrafficStatus> trafficStatuses = routeInfo.getTrafficStatuses();
            // Without per-segment data, the whole route is one UNKNOWN segment keyed at its total
            // length.
            if (trafficStatuses == null) {
                statusStaps.put(length, Status.UNKNOWN);
            } else {
                // Example: segments of length 300 then 500 give keys 300 and 800. A zero-length
                // segment repeats the previous key and overwrites its status.
                int postion = 0;
                int i = 0;
                while (i < trafficStatuses.size()) {
                    postion += trafficStatuses.get(i).getLength();
                    statusStaps.put(postion, trafficStatuses.get(i).getStatus());
                    i++;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new TrafficSnapshot(length, time, statusStaps);
    }

    class HomeRouteCallback implements ResultCallback {
        HomeRouteCallback() {
        }

        /**
         * Clears the in-flight task, marks the result ready and timestamps it before notifying, so
         * a refresh made from within the listener sees the new state.
         */
        @Override
        public void onSuccess(QueryOption option, QueryResult result) {
            AILog.e("HomeCompanyTrafficManager", "CalculateHomeRoute Complete");
            RouteResult traffResult = (RouteResult) result;
            HomeCompanyTrafficManager.this.homeRouteTask = null;
            HomeCompanyTrafficManager.this.homeRouteReady = true;
            HomeCompanyTrafficManager.this.homeRouteTime = System.currentTimeMillis();
            HomeCompanyTrafficManager.this.homeTraffic = HomeCompanyTrafficManager.this.buildTrafficSnapshot(traffResult.getRoutes().get(0));
            HomeCompanyTrafficManager.this.notifyTraffic(HomeCompanyTrafficManager.this.homeTraffic, Type.HOME);
        }

        /**
         * Failure only clears the task; any earlier snapshot and ready state stay, so the listener
         * keeps the last good data.
         */
        @Override
        public void onFailure(QueryOption option, int errCode, String errMsg) {
            AILog.e("HomeCompanyTrafficManager", "CalculateHomeRoute onError");
            HomeCompanyTrafficManager.this.homeRouteTask = null;
        }
    }

    class CompanyRouteCallback implements ResultCallback {
        CompanyRouteCallback() {
        }

        @Override
        public void onSuccess(QueryOption option, QueryResult result) {
            AILog.e("HomeCompanyTrafficManager", "CalculateCompanyRoute Complete");
            RouteResult traffResult = (RouteResult) result;
            HomeCompanyTrafficManager.this.companyRouteTask = null;
            HomeCompanyTrafficManager.this.companyRouteReady = true;
            HomeCompanyTrafficManager.this.companyRouteTime = System.currentTimeMillis();
            HomeCompanyTrafficManager.this.companyTraffic = HomeCompanyTrafficManager.this.buildTrafficSnapshot(traffResult.getRoutes().get(0));
            HomeCompanyTrafficManager.this.notifyTraffic(HomeCompanyTrafficManager.this.companyTraffic, Type.COMPANY);
        }

        @Override
        public void onFailure(QueryOption option, int errCode, String errMsg) {
            AILog.e("HomeCompanyTrafficManager", "CalculateCompanyRoute onError");
            HomeCompanyTrafficManager.this.companyRouteTask = null;
        }
    }

    /**
     * Passes 0, 0 and null for a null snapshot. The type picks which single listener method runs.
     */
    private void notifyTraffic(TrafficSnapshot snapshot, Type type) {
        int homeLength;
        int homeTime;
        Map<Integer, Status> homeStatuses;
        int companyLength;
        int companyTime;
        Map<Integer, Status> companyStatuses;
        if (snapshot == null) {
            homeLength = 0;
        } else {
            homeLength = snapshot.length;
        }
        if (snapshot == null) {
            homeTime = 0;
        } else {
            homeTime = snapshot.time;
        }
        if (snapshot == null) {
            homeStatuses = null;
        } else {
            homeStatuses = snapshot.statuses;
        }
        if (Type.HOME == type && this.listenerRef != null && this.listenerRef.get() != null) {
            this.listenerRef.get().onHomeTraffic(homeLength, homeTime, homeStatuses);
        }
        if (snapshot == null) {
            companyLength = 0;
        } else {
            companyLength = snapshot.length;
        }
        if (snapshot == null) {
            companyTime = 0;
        } else {
            companyTime = snapshot.time;
        }
        if (snapshot == null) {
            companyStatuses = null;
        } else {
            companyStatuses = snapshot.statuses;
        }
        if (Type.COMPANY == type && this.listenerRef != null && this.listenerRef.get() != null) {
            this.listenerRef.get().onCompanyTraffic(companyLength, companyTime, companyStatuses);
        }
    }

    /**
     * Calls only the unavailable method for the given type, and does nothing if the listener is
     * unset or has been collected.
     */
    private void notifyTrafficUnavailable(Type type) {
        if (Type.HOME == type && this.listenerRef != null && this.listenerRef.get() != null) {
            this.listenerRef.get().onHomeUnavailable();
        }
        if (Type.COMPANY == type && this.listenerRef != null && this.listenerRef.get() != null) {
            this.listenerRef.get().onCompanyUnavailable();
        }
    }
}
