package com.dorbevan.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dorbevan.aibase.common.AILog;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells weakly held callbacks when the launcher becomes ready, that is when a network connection
 * comes up, and when it is lost again. MainActivity registers itself as the context whose
 * connectivity broadcasts drive the callbacks, and unregisters on destroy.
 */
public class CallbackRegistry {

    /**
     * Its listeners name the two events in their own words and each overrides one pair:
     * onReady/onNotReady, onNetworkConnected/onNetworkDisconnected,
     * onNetworkAvailable/onNetworkUnavailable or onLauncherReady/onLauncherDestroy. The registry
     * calls onReady/onNotReady, which hand on to the other names.
     */
    public interface LifecycleCallback {
        default void onReady() {
            onNetworkConnected();
            onNetworkAvailable();
            onLauncherReady();
        }

        default void onNotReady() {
            onNetworkDisconnected();
            onNetworkUnavailable();
            onLauncherDestroy();
        }

        default void onNetworkConnected() {
        }

        default void onNetworkDisconnected() {
        }

        default void onNetworkAvailable() {
        }

        default void onNetworkUnavailable() {
        }

        default void onLauncherReady() {
        }

        default void onLauncherDestroy() {
        }
    }

    private static volatile CallbackRegistry instance;

    private final List<WeakReference<LifecycleCallback>> callbacks = new CopyOnWriteArrayList<>();
    private Context context;
    private BroadcastReceiver receiver;
    private boolean ready;

    private CallbackRegistry() {
    }

    public static CallbackRegistry getInstance() {
        if (instance == null) {
            synchronized (CallbackRegistry.class) {
                if (instance == null) {
                    instance = new CallbackRegistry();
                }
            }
        }
        return instance;
    }

    /**
     * Ready means an active network connection is up.
     */
    public boolean isReady(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Same as isReady: an active network connection is up. */
    public boolean hasNetwork(Context context) {
        return isReady(context);
    }

    /** Same as isReady: an active network connection is up. */
    public boolean isNetworkAvailable(Context context) {
        return isReady(context);
    }

    public void register(WeakReference<LifecycleCallback> callbackRef) {
        if (callbackRef != null && !callbacks.contains(callbackRef)) {
            callbacks.add(callbackRef);
        }
    }

    public void unregister(WeakReference<LifecycleCallback> callbackRef) {
        callbacks.remove(callbackRef);
    }

    public void addCallback(WeakReference<LifecycleCallback> callbackRef) {
        register(callbackRef);
    }

    public void removeCallback(WeakReference<LifecycleCallback> callbackRef) {
        unregister(callbackRef);
    }

    /**
     * Starts watching connectivity on the given context. A second call without unregister keeps the
     * first context.
     */
    public synchronized void register(Context context) {
        if (receiver != null) {
            return;
        }
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        ready = isReady(this.context);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                onConnectivityChanged(isReady(c));
            }
        };
        this.context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public synchronized void unregister(Context context) {
        if (receiver != null) {
            this.context.unregisterReceiver(receiver);
            receiver = null;
            this.context = null;
        }
    }

    /**
     * Calls onReady or onNotReady on every live callback when the state flips; entries whose
     * callback was collected are dropped.
     */
    void onConnectivityChanged(boolean nowReady) {
        if (nowReady == ready) {
            return;
        }
        ready = nowReady;
        AILog.d("CallbackRegistry", "ready:" + nowReady + ", callbacks:" + callbacks.size());
        for (WeakReference<LifecycleCallback> ref : callbacks) {
            LifecycleCallback callback = ref.get();
            if (callback == null) {
                callbacks.remove(ref);
            } else if (nowReady) {
                callback.onReady();
            } else {
                callback.onNotReady();
            }
        }
    }
}
