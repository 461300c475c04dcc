/*
 * Base class that keeps two independent sets. One holds listeners that hear about show and hide
 * through notifyShow and notifyHide; the other holds holder objects, whose presence hasHolders
 * reports. Subclasses call the notify methods, and adding or removing holders triggers no
 * notification here.
 */
package com.dorbevan.carrobot.dialog.widget;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 基于监听器的事件通知基类
 *
 */
public abstract class ListenerRegistry {

    /**
     * 显示/隐藏事件监听器
     */
    public interface Listener {
        /**
         * 变为真
         */
        void onShow();

        /**
         * 变为否
         */
        void onHide();
    }

    /**
     * 事件监听器
     */
    private CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();

    /**
     * 请求显示（或允许）本视图的对象列表
     */
    private List<Object> holders = new ArrayList<>();


    /**
     * 注册监听器
     *
     * @param listener 监听器
     */
    public void addListener(Listener listener) {
        // Null and already registered listeners are ignored, so each listener is called at most
        // once per notification.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * 注销监听器
     *
     * @param listener 监听器
     */
    public void removeListener(Listener listener) {

        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    /**
     * 为本视图增加一个持有者对象
     *
     * @param obj 要增加的对象
     */
    public void addHolder(Object obj) {
        // Holders are kept unique by equals under the list's own lock, and removeHolder takes the
        // same lock to remove one match.
        synchronized (holders) {
            if (!holders.contains(obj)) {
                holders.add(obj);
            }
        }

    }

    /**
     * 为本视图去掉一个持有者对象
     *
     * @param obj 要去掉的对象
     */
    public void removeHolder(Object obj) {
        synchronized (holders) {
            if (holders.contains(obj)) {
                holders.remove(obj);
            }
        }
    }

    /**
     * 判断本视图是否有显示权限对象，即是否有持有者对象
     *
     * @return true表示有持有者，否则没有
     */
    public boolean hasHolders() {
        return holders.size() > 0;
    }

    /**
     * 通知监听器变为真
     */
    protected void notifyShow() {
        // The loop walks a snapshot of the copy-on-write list, so a listener may add or remove
        // listeners inside its callback without disturbing this loop.
        for (Listener listener : listeners) {
            if (listener != null) {
                listener.onShow();
            }
        }
    }

    /**
     * 通知监听器变为否
     */
    protected void notifyHide() {
        for (Listener listener : listeners) {
            if (listener != null) {
                listener.onHide();
            }
        }
    }
}
