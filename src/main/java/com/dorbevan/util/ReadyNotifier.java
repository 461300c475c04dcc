package com.dorbevan.util;

import android.content.Context;

import java.lang.ref.WeakReference;

/**
 * NaviStatusTipView's name for CallbackRegistry: the same ready (a network connection is up) and
 * not-ready notices, told to listeners held weakly, from the same registry.
 */
public class ReadyNotifier {

    public interface Listener extends CallbackRegistry.LifecycleCallback {
    }

    private static final ReadyNotifier instance = new ReadyNotifier();

    private ReadyNotifier() {
    }

    public static ReadyNotifier getInstance() {
        return instance;
    }

    public boolean isReady(Context context) {
        return CallbackRegistry.getInstance().isReady(context);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void addListener(WeakReference<Listener> listenerRef) {
        CallbackRegistry.getInstance().register((WeakReference) listenerRef);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void removeListener(WeakReference<Listener> listenerRef) {
        CallbackRegistry.getInstance().unregister((WeakReference) listenerRef);
    }
}
