/*
 * Forwards screen-on, screen-off and user-present broadcasts to a single listener through a
 * receiver registered on the stored context. register stores the listener and registers the
 * receiver; unregister removes the same receiver instance. Calling unregister without an earlier
 * register makes the platform throw IllegalArgumentException.
 */
package com.dorbevan.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * 息屏与开机状态监听类
 */
public class ScreenStateMonitor {

    /**
     * One receiver is created per monitor and reused, so register and unregister refer to the same
     * object.
     */
    private ScreenReceiver receiver;

    private Context context;

    private ScreenStateListener listener;

    /**
     * 构造函数
     *
     * @param context
     */
    public ScreenStateMonitor(Context context) {
        this.context = context;
        receiver = new ScreenReceiver();
    }

    /**
     * 注册监听
     *
     * @param listener
     */
    public void register(ScreenStateListener listener) {
        // Replaces any earlier listener.
        this.listener = listener;
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        // With a null context the listener is stored, but no broadcasts will arrive.
        if (context != null) {
            context.registerReceiver(receiver, filter);
        }
    }

    /**
     * 取消监听
     */
    public void unregister() {
        if (context != null) {
            context.unregisterReceiver(receiver);
        }
    }

    private class ScreenReceiver extends BroadcastReceiver {
        private String action = null;

        @Override
        public void onReceive(Context context, Intent intent) {
            action = intent.getAction();
            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                // Each branch checks the listener because register may have been given null.
                if (listener != null) {
                    listener.onScreenOn();
                }
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                if (listener != null) {
                    listener.onScreenOff();
                }
            } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                // 用户解锁手机界面
                if (listener != null) {
                    listener.onUserPresent();
                }
            }
        }
    }

    /**
     * 息屏与开机状态监听
     */
    public interface ScreenStateListener {

        void onScreenOn();

        void onScreenOff();

        void onUserPresent();

    }
}
