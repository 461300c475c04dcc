/*
 * Routes speech-dialog UI actions for a traffic screen to registered listeners and tracks the
 * screen's progress in a single state field. onUIAction picks a handler per view action; most
 * handlers first move the state through onStateChange, which notifies every listener, and then fan
 * the action out to the matching TrafficListener callback. Traffic searches build a query object
 * from the current location or from destination data in the action, run it through TrafficQuery,
 * and report the result to listeners and to SdsBrain from an inner callback. Push-navigation
 * confirmations and an incoming call widget cancel a search in progress and return the screen to
 * TRAFFIC first.
 */
package com.dorbevan.carrobot.ui.screen.manager;

import android.text.TextUtils;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.aibase.common.logger.LogLevel;
import com.dorbevan.ailbs.bean.BaseInfo;
import com.dorbevan.ailbs.bean.PoiInfo;
import com.dorbevan.ailbs.edog.EDogListener;
import com.dorbevan.carrobot.LauncherApplication;
import com.dorbevan.carrobot.R;
import com.dorbevan.carrobot.amap.LocationManager2;
import com.dorbevan.carrobot.dialog.widget.ListenerRegistry;
import com.dorbevan.carrobot.sds.SdsBrain;
import com.dorbevan.carrobot.sds.uiaction.UIAction;
import com.dorbevan.carrobot.traffic.TrafficQuery;
import com.dorbevan.carrobot.traffic.bean.BaseTrafficInfo;
import com.dorbevan.carrobot.traffic.bean.FrontTrafficInfo;
import com.dorbevan.carrobot.traffic.bean.GotoPointTrafficInfo;
import com.dorbevan.carrobot.traffic.bean.PointTrafficInfo;
import com.dorbevan.carrobot.traffic.bean.RoadTrafficInfo;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrafficManager extends BaseManager {

    protected final static String TAG = "TrafficManager";

    /**
     * Screen states held in mCurrentState; each value is set by exactly one kind of handler below,
     * and IDLE is both the starting value and the value set on exit.
     */
    public enum TrafficState {
        IDLE,
        INI,
        EXIT_CONFIRM,
        SEL,
        SHOW,
        DISPLAY,
        SEARCH,
        SEARCH_COMPLETE,
        TRAFFIC
    }

    /**
     * Every object in the inherited mListeners list is cast to this interface before use, so each
     * registered listener must implement it or dispatch throws ClassCastException.
     */
    public interface TrafficListener extends EDogListener, BaseListener {

        void onActionInit(UIAction action);

        void onStateChanged(TrafficState trafficState);

        void onActionTraffic(UIAction action);

        void onExitAction(UIAction action);

        void onActionMapMinus(UIAction action);

        void onActionMapPlus(UIAction action);

        void onActionMapDefault(UIAction action);

        void onActionCarHeadup(UIAction action);

        void onActionMapNorthup(UIAction action);

        void onActionPushNaviConfirm(String poiName, String exitName);

        void onActionPushNaviIgnore(UIAction action);

        void onActionExitConfirm(UIAction action);

        /**
         * Receives the state held before the resume, followed by the state after it, which is
         * always TRAFFIC.
         */
        void onResumeAction(TrafficState currentState, TrafficState lastState);

        void onActionCountDownStart(UIAction action);

        void onActionSel(String question, List<BaseInfo> pois);

        void onActionDis(UIAction action);

        void onActionSelectIndex(UIAction action);

        void onActionPage(UIAction action);

        void onActionShowDestTraffic(PoiInfo destPoiInfo);

        void onActionTrafficSearch(PoiInfo destPoiInfo, BaseTrafficInfo.SearchType searchType);

        void onActionTrafficSearchComplete(PoiInfo destPoiInfo, BaseTrafficInfo.SearchType searchType, Object object);
    }

    /**
     * Lazily created singleton; only getInstance is synchronized, so state changes and dispatch
     * are not guarded against concurrent callers.
     */
    private static TrafficManager mTrafficManager;

    private TrafficState mCurrentState = TrafficState.IDLE;
    /**
     * Callback of the traffic query currently running, kept so interruptIfMatchState can cancel
     * it; replaced on each new search.
     */
    private TrafficQueryListenerImpl mTrafficQueryListenerImpl = null;

    private TrafficManager() {
    }

    public static synchronized TrafficManager getInstance() {
        if (mTrafficManager == null)
            mTrafficManager = new TrafficManager();
        return mTrafficManager;
    }

    /**
     * Returns true when the action is kept and false when it is consumed immediately; a false
     * result also hands the action to removeCachedUIAction. If the base class rejects the action,
     * this returns true without dispatching anything.
     */
    @Override
    public boolean onUIAction(UIAction action) {
        boolean processed = true;
        if (!super.onUIAction(action)) {
            return true;
        }
        switch (action.getViewAction()) {
            // Exit, map zoom and map-default actions, and both tips pages, are marked unprocessed
            // so the cache step at the end drops them.
            case VIEW_ACTION_EXIT:
                onExitAction(action);
                processed = false;
                break;

            case VIEW_ACTION_TRAFFIC:
                onActionTraffic(action);
                break;

            case VIEW_ACTION_INI:
                onActionInit(action);
                break;

            case VIEW_ACTION_TRAFFIC_MAP_MINUS:
                onActionMapMinus(action);
                processed = false;
                break;

            case VIEW_ACTION_TRAFFIC_MAP_PLUS:
                onActionMapPlus(action);
                processed = false;
                break;

            case VIEW_ACTION_TRAFFIC_MAP_DEFAULT:
                onActionMapDefault(action);
                processed = false;
                break;

            case VIEW_ACTION_TRAFFIC_HEADUP:
                onActionCarHeadup(action);
                break;

            case VIEW_ACTION_TRAFFIC_NORTHUP:
                onActionMapNorthup(action);
                break;

            case VIEW_ACTION_TIPS_TRAFFICPAGE:
                getJumper().onPromptAction(action);
                processed = false;
                break;

            case VIEW_ACTION_PUSH_NAVI_CONFIRM:
                onPushNaviConfirm(action);
                break;

            case VIEW_ACTION_PUSH_NAVI_IGNORE:
                onPushNaviIgnore(action);
                break;

            case VIEW_ACTION_COUNTDOWN:
                onCountDownStartAction(action);
                break;

            case VIEW_ACTION_TRAFFIC_EXIT_CONFIRM:
                onExitConfirmAction(action);
                break;

            case VIEW_ACTION_RESUME:
                onResumeAction();
                break;

            // A confirmed destination and an explicit traffic search share one handler, which
            // tells them apart by view action to choose the search type.
            case VIEW_ACTION_DESTINATION_CONFIRMED:
            case VIEW_ACTION_TRAFFIC_SEARCH:
                onTrafficSearchAction(action);
                break;

            case VIEW_ACTION_SHOW:
                onShowDestTrafficAction(action);
                break;

            case VIEW_ACTION_DIS:
                onActionDis(action);
                break;

            case VIEW_ACTION_SEL:
                onActionSel(action);
                break;

            case VIEW_ACTION_SEL_INDEX:
                onSelectIndexAction(action);
                break;

            case VIEW_ACTION_PAGE:
                onPageAction(action);
                break;

            case VIEW_ACTION_TIPS_TRAFFICDLGPAGE:
                getJumper().onPromptAction(action);
                processed = false;
                break;

            default:
                break;
        }
        // Runs after the switch, so a handler has already finished before its action is removed.
        if (!processed) {
            super.removeCachedUIAction(action);
        }
        return processed;
    }

    @Override
    public void destroy() {
        super.destroy();
    }

    /**
     * The state is changed before the action callback, so listeners see onStateChanged(INI) first;
     * the same order holds in every handler that changes state.
     */
    private void onActionInit(UIAction action) {
        onStateChange(TrafficState.INI);
        for (Object object : mListeners) {
            if (object != null) {
                final TrafficListener listener = (TrafficListener) object;
                listener.onActionInit(action);
            }
        }
    }

    private void onActionTraffic(UIAction action) {
        onStateChange(TrafficState.TRAFFIC);
        for (Object object : mListeners) {
            if (object != null) {
                final TrafficListener listener = (TrafficListener) object;
                listener.onActionTraffic(action);
            }
        }
    }

    private void onActionMapMinus(UIAction action) {
        for (Object object : mListeners) {
            if (object != null) {
                final TrafficListener listener = (TrafficListener) object;
                listener.onActionMapMinus(action);
            }
        }
    }

    private void onActionMapPlus(UIAction action) {
        for (Object object : mListeners) {
            if (object != null) {
                final TrafficListener listener = (TrafficListener) object;
                listener.onActionMapPlus(action);
            }
        }
    }

    private void onActionMapDefault(UIAction action) {
        for (Object object : mListeners) {
            if (object != null) {
                final TrafficListener listener = (TrafficListener) object;
                listener.onActionMapDefault(action);
            }
        }
    }

    private void onActionCarHeadup(UIAction action) {
        for (Object object : mListeners) {
            if (object != null) {
                final TrafficListener listener = (TrafficListener) object;
                listener.onActionCarHeadup(action);
            }
        }
    }

    private void onActionMapNorthup(UIAction action) {
        for (Object object : mListeners) {
            if (object != null) {
                final TrafficListener listener = (TrafficListener) object;
                listener.onActionMapNorthup(action);
            }
        }
    }

    /**
     * Interrupts first, which also moves the state to TRAFFIC, and only then parses the message.
     * If parsePushMsg returns null, no confirm callback is sent but the state change has already
     * happened. Missing "name" or "src" keys reach listeners as empty strings, since optString
     * returns "" for absent keys.
     */
    private void onPushNaviConfirm(UIAction action) {
        interruptIfMatchState();
        JSONObject object = NaviManager.parsePushMsg(action);
        if (object != null) {
            String name = object.optString("name");
            String src = object.optString("src");
            for (Object o : mListeners) {
                if (o != null) {
                    final TrafficListener listener = (TrafficListener) o;
                    listener.onActionPushNaviConfirm(name, src);
                }
            }
        }
    }

    /**
     * A query is cancelled only while in SEARCH; in every state the method then resumes to
     * TRAFFIC. Cancelling sets a flag on the callback so that later results are ignored, and the
     * reference is cleared so the callback cannot be cancelled twice.
     */
    private void interruptIfMatchState() {
        TrafficState trafficState = mCurrentState;
        AILog.d(TAG, "interruptIfMatchState state: " + trafficState, LogLevel.RELEASE);
        if (trafficState == TrafficState.SEARCH) {
            if (mTrafficQueryListenerImpl != null) {
                mTrafficQueryListenerImpl.cancel();
                mTrafficQueryListenerImpl = null;
            }
        }

        onResumeAction();
    }

    private void onPushNaviIgnore(UIAction action) {
        for (Object object : mListeners) {
            if (object != null) {
                final TrafficListener listener = (TrafficListener) object;
                listener.onActionPushNaviIgnore(action);
            }
        }
    }

    private void onExitConfirmAction(UIAction action) {
        onStateChange(TrafficState.EXIT_CONFIRM);
        for (Object object : mListeners) {
            if (object != null) {
                final TrafficListener listener = (TrafficListener) object;
                listener.onActionExitConfirm(action);
            }
        }
    }

    /**
     * The previous state must be captured before onStateChange overwrites mCurrentState. For
     * example, a resume from SEL calls onResumeAction(SEL, TRAFFIC) on each listener.
     */
    private void onResumeAction() {
        TrafficState currentState = mCurrentState;
        onStateChange(TrafficState.TRAFFIC);
        for (Object object : mListeners) {
            if (object != null) {
                final TrafficListener listener = (TrafficListener) object;
                listener.onResumeAction(currentState, mCurrentState);
            }
        }
    }

    private void onCountDownStartAction(UIAction action) {
        for (Object object : mListeners) {
            if (object != null) {
                final TrafficListener listener = (TrafficListener) object;
                listener.onActionCountDownStart(action);
            }
        }
    }

    private void onActionDis(UIAction action) {
        onStateChange(TrafficState.DISPLAY);
        for (Object object : mListeners) {
            if (object != null) {
                final TrafficListener listener = (TrafficListener) object;
                listener.onActionDis(action);
            }
        }
    }

    /**
     * The question passed to listeners comes from String.valueOf, so a null output reaches them as
     * the text "null" rather than as null.
     */
    private void onActionSel(UIAction action) {
        onStateChange(TrafficState.SEL);

        List<BaseInfo> pois = NaviManager.parserPOISel(action);
        for (Object object : mListeners) {
            if (object != null) {
                final TrafficListener listener = (TrafficListener) object;
                listener.onActionSel(String.valueOf(action.getOutput()), pois);
            }
        }
    }

    private void onSelectIndexAction(UIAction action) {
        for (Object object : mListeners) {
            if (object != null) {
                final TrafficListener listener = (TrafficListener) object;
                listener.onActionSelectIndex(action);
            }
        }
    }

    private void onPageAction(UIAction action) {
        for (Object object : mListeners) {
            if (object != null) {
                TrafficListener listener = (TrafficListener) object;
                listener.onActionPage(action);
            }
        }
    }

    /**
     * Destination most recently built by getPoiInfo; read by the SHOW handler, so SHOW before any
     * search with destination data passes null.
     */
    private PoiInfo mDestPoiInfo;

    private void onShowDestTrafficAction(UIAction action) {
        onStateChange(TrafficState.SHOW);
        PoiInfo poiInfo = mDestPoiInfo;
        for (Object object : mListeners) {
            if (object != null) {
                final TrafficListener listener = (TrafficListener) object;
                listener.onActionShowDestTraffic(poiInfo);
            }
        }
    }

    /**
     * The search type comes from the view action: a confirmed destination always means GOTOPOINT,
     * and a traffic search reads it from the extra JSON. An unknown type throws
     * IllegalArgumentException before any state change. FRONT uses the current location instead of
     * the action's data. Listeners learn of SEARCH and the search type before the query is
     * started.
     */
    private void onTrafficSearchAction(UIAction action) {
        BaseTrafficInfo.SearchType type;
        PoiInfo poiInfo = null;
        JSONObject extra = action.getExtra();
        UIAction.ViewAction viewAction = action.getViewAction();
        if (viewAction == UIAction.ViewAction.VIEW_ACTION_DESTINATION_CONFIRMED) {
            type = BaseTrafficInfo.SearchType.GOTOPOINT;
        } else if (viewAction == UIAction.ViewAction.VIEW_ACTION_TRAFFIC_SEARCH) {
            type = parserType(extra);
        } else {
            throw new IllegalArgumentException("invalid viewAction:" + viewAction);
        }

        if (type == null) {
            throw new IllegalArgumentException("empty type, invalid uiaction:" + action);
        }

        if (type == BaseTrafficInfo.SearchType.FRONT) {
            poiInfo = LocationManager2.getInstance().getCurrentPoi();
        } else {
            poiInfo = getPoiInfo(action.getDbData());
        }

        onStateChange(TrafficState.SEARCH);

        for (Object object : mListeners) {
            if (object != null) {
                final TrafficListener listener = (TrafficListener) object;
                listener.onActionTrafficSearch(poiInfo, type);
            }
        }

        startTrafficSearch(poiInfo, type);
    }

    /**
     * Builds a query description per type from the current bearing and speed, and from the given
     * point where the type needs one; ROAD uses only the point's name. A new callback object is
     * created for each query, so cancelling one search does not affect the next.
     */
    public void startTrafficSearch(PoiInfo poiInfo, BaseTrafficInfo.SearchType type) {
        BaseTrafficInfo baseTrafficInfo = null;
        final LocationManager2 locationManager = LocationManager2.getInstance();
        switch (type) {
            case FRONT:
                baseTrafficInfo = new FrontTrafficInfo(locationManager.getBearing(),
                        locationManager.getSpeed());
                break;
            case POINT:
                baseTrafficInfo = new PointTrafficInfo(poiInfo, locationManager.getBearing(),
                        locationManager.getSpeed());
                break;
            case ROAD:
                String roadName = poiInfo.getName();
                baseTrafficInfo = new RoadTrafficInfo(roadName, locationManager.getSpeed());
                break;
            case GOTOPOINT:
                baseTrafficInfo = new GotoPointTrafficInfo(poiInfo);
                break;
        }

        mTrafficQueryListenerImpl = new TrafficQueryListenerImpl(poiInfo, type);
        TrafficQuery.query(baseTrafficInfo, mTrafficQueryListenerImpl);
    }

    /**
     * Bridges query results back to this manager; it captures the point and type of its own search
     * so a late result reports the search it belongs to.
     */
    private class TrafficQueryListenerImpl implements com.dorbevan.carrobot.traffic.TrafficQueryListener {
        private PoiInfo poiInfo;
        private BaseTrafficInfo.SearchType searchType;
        /**
         * Set only by cancel; once true, both result methods log and do nothing else.
         */
        private boolean cancelled = false;

        public TrafficQueryListenerImpl(PoiInfo poiInfo, BaseTrafficInfo.SearchType searchType) {
            this.poiInfo = poiInfo;
            this.searchType = searchType;
        }

        public void cancel() {
            this.cancelled = true;
        }

        /**
         * For every type except FRONT, any status other than 2000 replaces desc with a fixed
         * prompt, so for example a POINT search returning status 4000 sends that prompt to
         * SdsBrain instead of the server text. Listeners receive the raw result object regardless
         * of status.
         */
        @Override
        public void onSuccess(int statusCode, String desc, Object object) {
            AILog.d(TAG, "TrafficQueryListener onSuccess, statusCode:" + statusCode + " ,desc:" + desc + " ," +
                    "cancel:" + cancelled, LogLevel.RELEASE);
            if (!cancelled) {
                if (searchType != BaseTrafficInfo.SearchType.FRONT) {
                    if (statusCode != 2000) {
                        desc = "请在地图上查看路况";
                    }
                }
                onStateChange(TrafficState.SEARCH_COMPLETE);
                for (Object listenerObject : mListeners) {
                    if (listenerObject != null) {
                        final TrafficListener listener = (TrafficListener) listenerObject;
                        listener.onActionTrafficSearchComplete(poiInfo, searchType, object);
                    }
                }
                SdsBrain.getInstance().sendTrafficResult(true, desc, poiInfo);
            }
        }

        /**
         * Unlike onSuccess, failure moves to SEARCH_COMPLETE without calling
         * onActionTrafficSearchComplete; only SdsBrain is told, with the error code formatted into
         * the traffic_error string resource.
         */
        @Override
        public void onFailure(int errorCode) {
            AILog.d(TAG, "TrafficQueryListener onError:" + errorCode + " ,cancel:" + cancelled, LogLevel.RELEASE);
            if (!cancelled) {
                onStateChange(TrafficState.SEARCH_COMPLETE);
                SdsBrain.getInstance().sendTrafficResult(true, LauncherApplication.getInstance().getResources()
                        .getString(R.string.traffic_error, "" + errorCode), poiInfo);

            }
        }
    }

    /**
     * Reads only the first element of dbData and rebuilds mDestPoiInfo from it, with optDouble
     * giving NaN and optLong giving 0 for missing keys. If dbData is null, or getJSONObject(0)
     * throws because the array is empty or its first item is not an object, the previous
     * destination is returned unchanged.
     */
    private PoiInfo getPoiInfo(JSONArray dbData) {
        try {

            if (dbData != null) {
                //目的地
                JSONObject statusInfo = dbData.getJSONObject(0);
                double dest_latitude = statusInfo.optDouble("latitude");
                double dest_longitude = statusInfo.optDouble("longitude");
                String dest_name = statusInfo.optString("name");
                String dest_address = statusInfo.optString("address");
                long distance = statusInfo.optLong("distance");

                // Cleared only after the first element has been read, so a JSONException above
                // leaves the old destination in place.
                mDestPoiInfo = null;
                if (mDestPoiInfo == null) {
                    mDestPoiInfo = new PoiInfo();
                    mDestPoiInfo.setName(dest_name);
                    mDestPoiInfo.setLatitude(dest_latitude);
                    mDestPoiInfo.setLongitude(dest_longitude);
                    mDestPoiInfo.setAddress(dest_address);
                    mDestPoiInfo.setDistance(distance);
                }
                AILog.d(TAG, "DestPoiInfo:" + mDestPoiInfo, LogLevel.RELEASE);
            } else {
                AILog.w(TAG, "dbData is NULL", LogLevel.RELEASE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mDestPoiInfo;
    }

    /**
     * Matches the exact upper-case strings only; a missing key, a null extra, or a value such as
     * "front" or "GOTOPOINT" yields null, which makes onTrafficSearchAction throw.
     */
    private BaseTrafficInfo.SearchType parserType(JSONObject extra) {
        BaseTrafficInfo.SearchType type = null;
        if (extra != null) {
            String typeStr = extra.optString("type", null);
            if (TextUtils.equals("FRONT", typeStr)) {
                type = BaseTrafficInfo.SearchType.FRONT;
            } else if (TextUtils.equals("POINT", typeStr)) {
                type = BaseTrafficInfo.SearchType.POINT;
            } else if (TextUtils.equals("ROAD", typeStr)) {
                type = BaseTrafficInfo.SearchType.ROAD;
            }
        }
        return type;
    }

    /**
     * Listeners are told of the exit before any jump to the main page, and the jump uses a new
     * empty UIAction rather than the exit action.
     */
    private void onExitAction(UIAction action) {
        onStateChange(TrafficState.IDLE);
        for (Object object : mListeners) {
            if (object != null) {
                final TrafficListener listener = (TrafficListener) object;
                listener.onExitAction(action);
            }
        }

        if (goToMainPageWhenExit(action)) {
            getJumper().onMainAction(new UIAction());
        }
    }

    /**
     * Public way to set TRAFFIC without the resume callback or any query cancellation.
     */
    public void toMapState() {
        onStateChange(TrafficState.TRAFFIC);
    }

    /**
     * Single place where mCurrentState changes; every non-null listener gets onStateChanged with
     * the new value, even when it equals the old one.
     */
    private void onStateChange(TrafficState newState) {
        AILog.i(TAG, "transfer traffic state from:(" + mCurrentState + ") ,to:(" + newState + ")", LogLevel.RELEASE);
        mCurrentState = newState;
        for (Object object : mListeners) {
            if (object != null) {
                final TrafficListener listener = (TrafficListener) object;
                listener.onStateChanged(mCurrentState);
            }
        }
    }

    /**
     * True in every state except IDLE, including INI and the selection and search states.
     */
    public boolean isNavigating() {
        return mCurrentState != TrafficState.IDLE;
    }

    public TrafficState getTrafficState() {
        return mCurrentState;
    }

    private ListenerRegistry.Listener mCallWidgetCallBack = null;

    /**
     * Created once and reused, so repeated calls return the same instance. Showing the call widget
     * interrupts a running search and returns to TRAFFIC; hiding it does nothing.
     */
    public ListenerRegistry.Listener getCallWidgetCallBack() {
        if (mCallWidgetCallBack == null) {
            mCallWidgetCallBack = new ListenerRegistry.Listener() {
                @Override
                public void onHide() {
                }

                @Override
                public void onShow() {
                    AILog.d(TAG, "detect enter call", LogLevel.RELEASE);
                    interruptIfMatchState();
                }
            };
        }
        return mCallWidgetCallBack;
    }
}
