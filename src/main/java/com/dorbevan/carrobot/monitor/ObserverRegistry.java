/*
 * Keeps each listener with an optional topic filter and delivers a topic and payload to every
 * listener whose filter accepts that topic. A listener registered with a null filter receives
 * every topic.
 */
package com.dorbevan.carrobot.monitor;

import java.util.HashMap;
import java.util.Map;

public class ObserverRegistry<T> {
    private HashMap<UpdateListener<T>, TopicFilter> listeners = new HashMap<UpdateListener<T>, TopicFilter>();

    public void register(UpdateListener<T> listener, TopicFilter filter) {
        if (listener != null) {
            // Registering the same listener again replaces its filter. A null listener is ignored.
            listeners.put(listener, filter);
        }
    }

    public void unregister(UpdateListener<T> listener) {
        listeners.remove(listener);
    }

    public void dispatch(String topic, T arg) {
        // Loops over a copy so a listener can register or unregister during update without
        // breaking this loop. Delivery order follows HashMap order, which is unspecified.
        HashMap<UpdateListener<T>, TopicFilter> temp = new HashMap<>(listeners);
        for (Map.Entry<UpdateListener<T>, TopicFilter> entry : temp.entrySet()) {
            if (entry.getKey() == null) {
                continue;
            } else if (entry.getValue() == null
                    || entry.getValue().matches(topic)) {
                entry.getKey().update(topic, arg);
            }
        }
    }
}
