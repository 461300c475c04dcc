package com.quavador.common;

/**
 * A named point in time, as TSLog collects them.
 */
public class TimestampEntry {

    private final String name;
    private final long time;

    public TimestampEntry(String name, long time) {
        this.name = name;
        this.time = time;
    }

    public String getName() {
        return name;
    }

    public long getTime() {
        return time;
    }
}
