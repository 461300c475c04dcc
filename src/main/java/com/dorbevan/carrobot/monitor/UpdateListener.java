/*
 * Callback that ObserverRegistry invokes with each dispatched topic and its payload.
 */
package com.dorbevan.carrobot.monitor;

public interface UpdateListener<T> {

    void update(String topic, T arg);
}
