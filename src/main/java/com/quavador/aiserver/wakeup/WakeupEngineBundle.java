/*
 * Holds the token, resource name, engine adapter and ClientListener for one registered client.
 * AIWakeupService keeps one per token in its client map and reads the adapter and listener when
 * starting or stopping wake-up. The fields are plain mutable values with no checks.
 */
package com.quavador.aiserver.wakeup;

public class WakeupEngineBundle {
    private long mToken;
    /**
     * Set to the client's requested res; AIWakeupService passes it to releaseWakeupEngineRef on
     * unbind.
     */
    private String mUniqueRes;
    private WakeupEngineAdapter mAdapter;
    private AIWakeupService.ClientListener mListener;

    public WakeupEngineBundle(long token, String uniqueres,
            WakeupEngineAdapter adapter, AIWakeupService.ClientListener listener) {

        mToken = token;
        mUniqueRes = uniqueres;
        mAdapter = adapter;
        mListener = listener;
    }

    public long getToken() {
        return mToken;
    }

    public void setToken(long token) {
        mToken = token;
    }

    public String getUniqueRes() {
        return mUniqueRes;
    }

    public void setUniqueRes(String uniqueRes) {
        mUniqueRes = uniqueRes;
    }

    public WakeupEngineAdapter getAdapter() {
        return mAdapter;
    }

    public void setAdapter(WakeupEngineAdapter adapter) {
        mAdapter = adapter;
    }

    public AIWakeupService.ClientListener getListener() {
        return mListener;
    }

    public void setListener(AIWakeupService.ClientListener listener) {
        mListener = listener;
    }

}
