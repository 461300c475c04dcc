/*
 * Holds a list of exact topic names, without duplicates, that ObserverRegistry checks to decide
 * which listeners receive a dispatch.
 */
package com.dorbevan.carrobot.monitor;

import java.util.ArrayList;
import java.util.List;

public class TopicFilter {

    private List<String> topics = new ArrayList<String>();

    public TopicFilter() {
    }

    public TopicFilter(String topic) {
        topics.add(topic);
    }

    public void add(String topic) {
        if (!topics.contains(topic)) {
            topics.add(topic);
        }
    }

    public final boolean matches(String topic) {
        // A null topic never matches, even if null was added.
        return topic != null && topics.contains(topic);
    }
}
