/*
 * Base class for a wake-up engine with a reference count. Each instance gets a random UUID as its
 * identity and stores the resource name it was set up with. Starting, stopping, listener wiring
 * and release are left to subclasses.
 */
package com.quavador.aiserver.wakeup;

import android.os.Bundle;

import java.util.UUID;

public abstract class WakeupEngineAdapter {
    private int mRefCount;
    private String mUuid;
    private String mRes;

    public WakeupEngineAdapter() {
        mUuid = UUID.randomUUID().toString();
    }

    public String getUuid() {
        return mUuid;
    }

    public abstract void start(Bundle param);

    public abstract void stop();

    public abstract void setListener(AIWakeupService.ClientListener listener);

    public abstract void release();

    public void addRef() {
        mRefCount++;
    }

    public void removeRef() {
        mRefCount--;
    }

    /**
     * True only when the count is exactly zero. Since the count starts at zero, a new adapter
     * reports no references until addRef is called.
     */
    public boolean isNoRef() {
        if (mRefCount == 0) {
            return true;
        }
        return false;
    }

    public void setRes(String res) {
        mRes = res;
    }

    public String getRes() {
        return mRes;
    }
}
