/*
 * Process-wide singleton holding IBinder objects keyed by int codes and checking them when asked.
 * checkBinders walks every entry. For each binder that is null or no longer alive, it sends the
 * given Handler a Message whose what equals that key, leaving the reaction to the handler. release
 * clears the array and drops the instance, so the next getInstance builds a fresh, empty manager.
 */
package com.dorbevan.carrobot.service.keepalive;

import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.SparseArray;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.aibase.common.logger.LogLevel;

public final class KeepAliveHealthManager {

    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile KeepAliveHealthManager instance;

    private SparseArray<IBinder> binders;

    private KeepAliveHealthManager() {
        if (binders == null) {
            binders = new SparseArray<>();
        }
    }

    public static KeepAliveHealthManager getInstance() {
        if (instance == null) {
            synchronized (KeepAliveHealthManager.class) {
                if (instance == null) {
                    instance = new KeepAliveHealthManager();
                }
            }
        }
        return instance;
    }

    void checkBinders(Handler mKeepAliveHandler) {
        if (binders != null && mKeepAliveHandler != null) {
            IBinder healthService;
            int size = binders.size();
            for (int i = 0; i < size; i++) {
                // The array key doubles as the Message.what sent to the handler, so keys must be
                // codes the handler understands.
                int what = binders.keyAt(i);
                healthService = binders.get(what);
                if (healthService == null) {
                    AILog.i("RemoteServiceHealthProfileHandler", "lookupHealthService\thealthService == null");
                    notifyBinderDeath(mKeepAliveHandler, what);
                } else if (!healthService.isBinderAlive()) {
                    // 如果本地持有的healthService的mRemote对象已经dead
                    AILog.i("RemoteServiceHealthProfileHandler", "lookupHealthService\t!healthService.isBinderAlive()");
                    notifyBinderDeath(mKeepAliveHandler, what);
                }

            }
        }

    }

    private void notifyBinderDeath(Handler mKeepAliveHandler, int binderKey) {
        AILog.e("RemoteServiceHealthProfileHandler", "binder dead , sendMsg mKeepAliveHandler : " + mKeepAliveHandler
                + "  ; what : " + binderKey, LogLevel.RELEASE);
        if (mKeepAliveHandler != null) {
            // Message.obtain reuses a pooled Message; sendToTarget queues it on the handler's own
            // thread.
            Message.obtain(mKeepAliveHandler, binderKey).sendToTarget();
        }
    }

    public void release() {
        if (binders != null) {
            binders.clear();
        }
        if (null != instance) {
            // After release, holders of the old reference keep an empty array while getInstance
            // returns a new object.
            instance = null;
        }
    }
}
