/*
 * Watches one path with an Android FileObserver and tells a WatchListener each time a file written
 * there is closed. startWatch builds and starts the observer. stopWatch stops it and drops the
 * reference, and does nothing if none is held.
 */
package com.dorbevan.util;

import android.os.FileObserver;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.aibase.common.logger.LogLevel;

public class FileObserverManager {
    private PathObserver observer;

    public void startWatch(String path, WatchListener listener) {
        observer = new PathObserver(path, listener);
        observer.startWatching();
        AILog.d("FileObserverManager", "startWatch path:"+path, LogLevel.RELEASE);
    }

    public void stopWatch() {
        if (observer != null) {
            observer.stopWatching();
            observer = null;
            AILog.d("FileObserverManager", "stopWatch", LogLevel.RELEASE);
        }
    }

    private class PathObserver extends FileObserver {
        private WatchListener listener;

        public PathObserver(String pathName, WatchListener listener) {
            super(pathName);
            this.listener = listener;
        }

        @Override
        public void onEvent(int event, String path) {
            AILog.d("FileObserverManager", "onEvent : " + event + " , path:" + path, LogLevel.RELEASE);
            // Equality test: only an event value exactly equal to CLOSE_WRITE triggers the
            // listener. FileObserver delivers it on its own thread, not the main one.
            switch (event) {
                case FileObserver.CLOSE_WRITE:
                    if (listener != null) {
                        listener.onWriteClosed();
                    }
                    break;
                default:
                    break;
            }
        }
    }
    public interface WatchListener {
        void onWriteClosed();
    }
}
