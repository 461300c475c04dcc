/*
 * Fans navigation events out to listeners that are held only through weak references, so
 * registering does not keep a listener alive. Concrete subclasses supply routing through
 * createRouter and teardown through release, and call the protected notify methods as events
 * arrive. Each notify method forwards its arguments unchanged to one NaviListener callback on
 * every listener that is still reachable. The listener set is the only shared state, and adding,
 * removing and dispatching all go through its monitor, so they never interleave.
 */
package com.dorbevan.ailbs.navi.base;

import android.graphics.Bitmap;

import com.dorbevan.ailbs.base.Cancelable;
import com.dorbevan.ailbs.base.QueryOption;
import com.dorbevan.ailbs.base.QuerySource;
import com.dorbevan.ailbs.bean.RouteInfo;
import com.dorbevan.ailbs.navi.bean.NaviInfo;
import com.dorbevan.ailbs.navi.listener.NaviListener;
import com.dorbevan.ailbs.navi.request.RoutePlanRequest;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public abstract class NaviEventDispatcher implements Cancelable {

    /**
     * WeakReference does not override equals, so the set compares wrappers by identity: two
     * different wrappers around the same listener are both kept, and that listener then gets every
     * callback twice. Subclasses that touch the set directly must lock on it, as the methods here
     * do.
     */
    protected Set<WeakReference<NaviListener>> listeners;

    public NaviEventDispatcher() {
        listeners = new HashSet<>();
    }


    /**
     * A null wrapper is ignored, but a wrapper whose referent is null or already collected is
     * still added and is then skipped at each dispatch.
     */
    public  void addListener(WeakReference<NaviListener> listener) {
        if (listener != null) {
            synchronized (listeners) {
                listeners.add(listener);
            }
        }
    }

    /**
     * Matches entries by the listener they point to, not by the wrapper, so a fresh WeakReference
     * around the same listener removes every entry for it.
     */
    public  void removeListener(WeakReference<NaviListener> listener) {
        if (listener != null) {
            synchronized (listeners) {
                Iterator<WeakReference<NaviListener>> iterator = listeners.iterator();
                while (iterator.hasNext()) {
                    WeakReference<NaviListener> item = iterator.next();
                    // If the passed wrapper is already cleared, its get() is null and this test
                    // matches every entry whose listener has been collected, which purges them
                    // all.
                    if (item != null && item.get() == listener.get()) {
                        iterator.remove();
                    }
                }
            }
        }
    }

    /**
     * Returns a Cancelable handle for the route plan started from the request.
     */
    public abstract Cancelable createRouter(RoutePlanRequest request);

    /**
     * Nothing in this class clears the listener set, so any cleanup of listeners is up to the
     * subclass.
     */
    public abstract void release();

    //////////////////////////////////////////内部方法
    protected void notifyCalculateRouteSuccess(QueryOption source,
                                               RouteInfo routeInfo, boolean isRecalculateRoute) {
        // Callbacks run on the notifying thread while the lock is held, over a copy of the set, so
        // a callback may add or remove a listener. Collected listeners are skipped but stay in the
        // set until removed.
        synchronized (listeners) {
            for (WeakReference<NaviListener> item : new ArrayList<>(listeners)) {
                NaviListener listener = item != null ? item.get() : null;
                if (listener != null) {
                    listener.onCalculateRouteSuccess(source, routeInfo, isRecalculateRoute);
                }
            }
        }
    }

    /**
     * Same pattern as the success case; errorCode and isRecalculateRoute are passed through
     * without being checked.
     */
    protected void notifyCalculateRouteFailure(QueryOption source,
                                               int errorCode, boolean isRecalculateRoute) {
        synchronized (listeners) {
            for (WeakReference<NaviListener> item : new ArrayList<>(listeners)) {
                NaviListener listener = item != null ? item.get() : null;
                if (listener != null) {
                    listener.onCalculateRouteFailure(source, errorCode, isRecalculateRoute);
                }
            }
        }
    }

    /**
     * errorDetail may be any string the subclass passes, including null; it is not checked here.
     */
    protected void notifyNaviError(int errorCode, String errorDetail) {
        synchronized (listeners) {
            for (WeakReference<NaviListener> item : new ArrayList<>(listeners)) {
                NaviListener listener = item != null ? item.get() : null;
                if (listener != null) {
                    listener.onNaviError(errorCode, errorDetail);
                }
            }
        }
    }

    /**
     * Listeners receive the same RoutePlanRequest instance that the subclass started navigating.
     */
    protected void notifyNaviStart(RoutePlanRequest source) {
        synchronized (listeners) {
            for (WeakReference<NaviListener> item : new ArrayList<>(listeners)) {
                NaviListener listener = item != null ? item.get() : null;
                if (listener != null) {
                    listener.onNaviStart(source);
                }
            }
        }
    }

    /**
     * Carries no data; listeners that need the new route wait for the following
     * notifyCalculateRouteSuccess.
     */
    protected void notifyReCalculateRouteForYaw() {
        synchronized (listeners) {
            for (WeakReference<NaviListener> item : new ArrayList<>(listeners)) {
                NaviListener listener = item != null ? item.get() : null;
                if (listener != null) {
                    listener.onReCalculateRouteForYaw();
                }
            }
        }
    }

    /**
     * The same NaviInfo object goes to every listener in turn, so a listener that changes it
     * alters what the listeners after it see.
     */
    protected void notifyNaviInfoUpdate(NaviInfo naviInfo) {
        synchronized (listeners) {
            for (WeakReference<NaviListener> item : new ArrayList<>(listeners)) {
                NaviListener listener = item != null ? item.get() : null;
                if (listener != null) {
                    listener.onNaviInfoUpdate(naviInfo);
                }
            }
        }
    }

    /**
     * Shares the NaviInfo-by-reference rule of notifyNaviInfoUpdate.
     */
    protected void notifyTrafficStatusUpdate(NaviInfo naviInfo) {
        synchronized (listeners) {
            for (WeakReference<NaviListener> item : new ArrayList<>(listeners)) {
                NaviListener listener = item != null ? item.get() : null;
                if (listener != null) {
                    listener.onTrafficStatusUpdate(naviInfo);
                }
            }
        }
    }

    /**
     * Carries no data, like notifyReCalculateRouteForYaw.
     */
    protected void notifyReCalculateRouteForTraffic() {
        synchronized (listeners) {
            for (WeakReference<NaviListener> item : new ArrayList<>(listeners)) {
                NaviListener listener = item != null ? item.get() : null;
                if (listener != null) {
                    listener.onReCalculateRouteForTraffic();
                }
            }
        }
    }

    /**
     * useTime is an int here, while NaviStatistics reports used time as a long, so a value taken
     * from there needs a cast.
     */
    protected void notifyNaviEnd(long useDistance, int useTime,
                                 int overSpeedCount) {
        synchronized (listeners) {
            for (WeakReference<NaviListener> item : new ArrayList<>(listeners)) {
                NaviListener listener = item != null ? item.get() : null;
                if (listener != null) {
                    listener.onNaviEnd(useDistance, useTime, overSpeedCount);
                }
            }
        }
    }

    /**
     * needSpeak is passed through unchanged; whether the text is spoken is left to the listeners.
     */
    protected void notifyNavigationText(QuerySource source,String text,boolean needSpeak){
        synchronized (listeners) {
            for (WeakReference<NaviListener> item : new ArrayList<>(listeners)) {
                NaviListener listener = item != null ? item.get() : null;
                if (listener != null) {
                    listener.onGetNavigationText(source,text,needSpeak);
                }
            }
        }
    }

    /**
     * The bitmap reference is handed to every listener without a copy.
     */
    protected void notifyShowCross(boolean needShow, Bitmap bitmap){
        synchronized (listeners) {
            for (WeakReference<NaviListener> item : new ArrayList<>(listeners)) {
                NaviListener listener = item != null ? item.get() : null;
                if (listener != null) {
                    listener.onShowCross(needShow,bitmap);
                }
            }
        }
    }

    /**
     * Both lane arrays are passed by reference to every listener, so a listener that writes into
     * them changes the data the next listener sees.
     */
    protected void notifyShowLaneInfo(boolean needShow, byte[] backLaneData, byte[] frontLaneData){
        synchronized (listeners) {
            for (WeakReference<NaviListener> item : new ArrayList<>(listeners)) {
                NaviListener listener = item != null ? item.get() : null;
                if (listener != null) {
                    listener.onShowLaneInfo(needShow,backLaneData,frontLaneData);
                }
            }
        }
    }
}
