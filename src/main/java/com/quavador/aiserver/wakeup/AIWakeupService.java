/*
 * Runs a bound Android service that lets remote clients drive wake-up engines by token. Binder
 * calls arrive through AIWakeupServiceBinder, which only posts messages with sendMsgToMsgQueue;
 * mHandler then runs the matching dispatch method on the AIServerHandlerThread looper, so
 * client-map updates that come through the binder all happen on that one thread. Binding pairs a
 * token with an engine adapter from WakeupEnginePool and a ClientListener. Start and stop look the
 * token up and drive that adapter, and unbinding releases the pool reference and drops the entry.
 * ClientListener turns engine callbacks into calls on the client's IAIWakeupServiceListener.
 */
package com.quavador.aiserver.wakeup;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;

import com.quavador.AIError;
import com.quavador.aiserver.AIServerHandlerThread;
import com.quavador.common.util.AILog;
import com.quavador.export.listeners.AILocalWakeupDnnListener;
import com.quavador.export.listeners.AILocalWakeupListener;

import java.util.HashMap;
import java.util.Map;

public class AIWakeupService extends Service {
    public static final String TAG = "AIWakeupService";
    /**
     * INTENT string for service
     */
    public static final String SERVICE_INTERFACE = "com.quavador.aiserver.AIWakeupService";
    /**
     * Message codes for mHandler, posted by AIWakeupServiceBinder. Each code's msg.obj type must
     * match the cast in handleMessage: a Bundle for start, a Long token for stop and unbind, and a
     * ClientInfo for bind.
     */
    static final int MSG_START_WAEKUP = 1;
    static final int MSG_STOP_WAKEUP = 2;
    static final int MSG_CLIENT_BIND = 5;
    static final int MSG_CLIENT_UNBIND = 6;
    static final String KEY_TOKEN = "token";
    /**
     * This one binder is returned by onBind to every client; it keeps a reference to this service
     * until onDestroy clears it.
     */
    private final AIWakeupServiceBinder mBinder = new AIWakeupServiceBinder(this);
    // token -> client engine bundle
    private HashMap<Long, WakeupEngineBundle> mClientMap = new HashMap<Long, WakeupEngineBundle>();
    /**
     * The looper of the shared server handler thread; mHandler is built on it, so every dispatch
     * runs there rather than on a binder thread.
     */
    private Looper mLooper = AIServerHandlerThread.getInstance().getLooper();
    @SuppressLint("HandlerLeak")
    private final Handler mHandler = new Handler(mLooper) {
        // Codes not listed here fall through and are ignored; a msg.obj of the wrong type would
        // throw ClassCastException on the handler thread.
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_START_WAEKUP:
                    dispatchStartWakeup((Bundle) msg.obj);
                    break;
                case MSG_STOP_WAKEUP:
                    dispatchStopWakeup((Long) msg.obj);
                    break;
                case MSG_CLIENT_BIND:
                    dispatchClientBind((ClientInfo) msg.obj);
                    break;
                case MSG_CLIENT_UNBIND:
                    dispatchClientUnBind((Long) msg.obj);
                    break;
            }
        }
    };
    /**
     * Created in onCreate, which Android runs before onBind, so it is set before any client
     * message can arrive.
     */
    private WakeupEnginePool mEnginePool;
    private static final int FOREGROUND_ID = 2048;

    /**
     * Runs on the handler thread for MSG_CLIENT_BIND. A token already in the map keeps its
     * existing bundle, and no second engine reference is taken for it. The client's res is both
     * the pool key and the bundle's unique res, which unbind later hands back to
     * releaseWakeupEngineRef.
     */
    protected void dispatchClientBind(ClientInfo rs) {
        WakeupEngineBundle cb = mClientMap.get(rs.token);
        if (cb == null) {
            AILog.d(TAG, "token not found in the map, create a new one.");
            ClientListener listener = new ClientListener(rs.listener);
            WakeupEngineAdapter engineRef = mEnginePool.getWakeupEngineRef(rs.res, listener);
            // No engine for this name: the client is not recorded, so its calls are ignored.
            if (engineRef != null) {
                cb = new WakeupEngineBundle(rs.token, rs.res, engineRef, listener);
                mClientMap.put(rs.token, cb);
            }
        }

        notifyClientChange();
    }

    /**
     * 返回当前的client数；当client数达到3个及以上时，打印所有client，便于发现未调unregister的泄漏
     */
    private int getCurrentClientNumber() {
        int number = mClientMap.size();
        if (number >= 3) {
            AILog.w(TAG, "Too many clients were binded. May be some of these leak to client. Here is the list:");
            for (Map.Entry<Long, WakeupEngineBundle> entry : mClientMap.entrySet()) {
                long token = entry.getKey();
                WakeupEngineBundle bundle = entry.getValue();
                // The bind path stores only non-null bundles, so this check covers nothing the
                // service itself puts in the map.
                if (bundle != null) {
                    AILog.w(TAG, "Token:" + token + ", UniqueRes:" + bundle.getUniqueRes() + " ,Res:"
                            + bundle.getAdapter().getRes());
                }
            }
        }

        return number;
    }

    /**
     * Unknown tokens only log, including tokens whose bind found no engine. Because the entry is
     * removed right after the release, a repeated unbind for the same token finds nothing and
     * releases no second time.
     */
    protected void dispatchClientUnBind(Long token) {
        WakeupEngineBundle cb = mClientMap.get(token);
        AILog.d(TAG, "dispatchClientUnBind. Client token:" + token);
        if (cb != null) {
            // pool中release一次
            mEnginePool.releaseWakeupEngineRef(cb.getUniqueRes());
            mClientMap.remove(token);
        }

        notifyClientChange();
    }

    /**
     * The token is read from the Bundle, not from the message, and unknown tokens are ignored. The
     * adapter's listener is switched to this client's before start is issued.
     */
    private void dispatchStartWakeup(Bundle param) {
        long token = param.getLong(KEY_TOKEN);
        WakeupEngineBundle cb = mClientMap.get(token);
        if (cb != null) {
            AILog.d(TAG, "dispatchStartListening. Client token:" + token);
            cb.getAdapter().setListener(cb.getListener());
            // The Bundle reaching the engine still carries KEY_TOKEN next to the caller's own
            // parameters.
            cb.getAdapter().start(param);
        }
    }

    /**
     * The adapter's listener is not touched here, so callbacks caused by stopping go to whichever
     * listener the last start set on it.
     */
    private void dispatchStopWakeup(long token) {
        WakeupEngineBundle cb = mClientMap.get(token);
        if (cb != null) {
            AILog.d(TAG, "dispatchStopListening. Client token:" + token);
            cb.getAdapter().stop();
        }
    }

    @Override
    public void onCreate() {
        AILog.d(TAG, "onCreate() Pid:" + android.os.Process.myPid());
        super.onCreate();
        mEnginePool = new WakeupEnginePool(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        AILog.d(TAG, "onBind, intent=" + intent);

        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        AILog.d(TAG, "onUnbind.");
        AILog.d(TAG, "Force release all resource in Server side.");
        // clearAllRef drops the pool's references, while mClientMap is left as it is. Returning
        // super's value, which is false for Service, means onRebind is not called on a later bind.
        mEnginePool.clearAllRef();
        return super.onUnbind(intent);

    }

    @Override
    public void onDestroy() {

        AILog.d(TAG, "onDestroy()");
        // Once the reference is cleared, binder calls return 0 or do nothing instead of posting to
        // this destroyed service.
        mBinder.clearReference();
        stopForeground(true);
        stopSelf();

        super.onDestroy();

    }

    /**
     * Callable from any thread; the dispatch runs later on mHandler's looper, so the caller
     * returns before the work is done.
     */
    public void sendMsgToMsgQueue(int what, Object obj) {
        Message.obtain(mHandler, what, obj).sendToTarget();
    }

    private void notifyClientChange() {
        AILog.i(TAG, "[Current Clients]: " + getCurrentClientNumber());
    }

    /**
     * Immutable carrier for a MSG_CLIENT_BIND message: the token chosen by the binder, the
     * resource name the client asked for, and the client's remote listener.
     */
    class ClientInfo {

        public final long token;
        public final String res;
        public final IAIWakeupServiceListener listener;

        public ClientInfo(long token, String res, IAIWakeupServiceListener listener) {
            this.token = token;
            this.res = res;
            this.listener = listener;
        }
    }

    /**
     * Adapts engine callbacks for one client onto its IAIWakeupServiceListener; callbacks with no
     * counterpart, such as init, speech begin and end, RMS and buffers, do nothing. A
     * RemoteException from the client, for example a dead process, is printed and swallowed, so
     * the engine's callback still returns normally.
     */
    class ClientListener implements AILocalWakeupDnnListener, AILocalWakeupListener {
        private IAIWakeupServiceListener listener;

        public ClientListener(IAIWakeupServiceListener listener) {
            this.listener = listener;
        }

        @Override
        public void onInit(int status) {

        }

        @Override
        public void onWakeup(String recordId, double confidence, String wakeupWord) {
            try {
                // The confidence goes in the double slot and 0 in the int slot. The recordId is
                // not forwarded; the string slot gets the wake-up word.
                listener.onWakeup(confidence, 0, wakeupWord, null);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        /**
         * Only wakeupValue and wakeupWord are forwarded, with 0.0 as the double. The other
         * two arguments are dropped.
         */
        @Override
        public void onWakeup(String recordId, int wakeupValue, String wakeupWord, boolean isLast) {
            try {
                listener.onWakeup(0.0, wakeupValue, wakeupWord, null);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onError(AIError error) {
            try {
                listener.onError(error);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onBeginningOfSpeech() {

        }

        @Override
        public void onEndOfSpeech() {

        }

        @Override
        public void onReadyForSpeech() {
            AILog.w(TAG, "onReadyForSpeech");
            try {
                // The engine being ready for speech is what the client sees as wake-up started.
                listener.onWakeupStarted();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onRmsChanged(float rmsdB) {
        }

        @Override
        public void onRecorderReleased() {
            AILog.w(TAG, "onRecorderRelease");
            try {
                // The recorder being released is what the client sees as wake-up stopped.
                listener.onWakeupStopped();
            } catch (RemoteException e) {
                e.printStackTrace();
            }

        }

        @Override
        public void onBufferReceived(byte[] buffer) {
        }

    }

}
