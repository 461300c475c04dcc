/*
 * Wraps a bound remote speech-recognition service so callers can start, stop, cancel, update
 * grammar and query resources through ordinary method calls. Each public call becomes a Message.
 * putMessage holds it in mPendingTasks while no service binder is present, and otherwise posts it
 * to a handler on the shared server handler thread. There the handle methods call the remote
 * interface with the token that register returned. The constructor binds and queues a register
 * message, so registration runs ahead of any later call. onServiceConnected drains the queue,
 * while onServiceDisconnected clears it and rebinds. Service callbacks come back through
 * ListenerStub, which reposts them onto a handler before they reach the AsrListener.
 */
package com.quavador.aiserver.asr.client;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;

import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.aiserver.AIServerHandlerThread;
import com.quavador.aiserver.IResQueryListener;
import com.quavador.aiserver.ResQueryListener;
import com.quavador.aiserver.asr.IAIAsrService;
import com.quavador.aiserver.asr.IAIAsrServiceListener;
import com.quavador.common.util.AILog;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class AsrClient {
    public static final String TAG = "AIAsrClient";
    public static final String RES_CAR = "aihud";
    public static final String RES_COMM = "comm";
    public static final String RES_MIX = "mix";

    public static final String KEY_DOMAIN = "domain";
    public static final String KEY_CONTEXT_ID = "contextId";
    public static final String KEY_TEXTPOST_ENABLE = "textPostEnable";
    public static final String KEY_CLOUD_ENABLE = "cloudEnable";
    public static final String KEY_DLG_DOMAIN = "dlg_domain";

    /**
     * Binding lifecycle. UnexpectLost is entered only when a disconnect follows Connected or
     * ConnectRecovered. A connect from UnexpectLost becomes ConnectRecovered, which re-registers
     * and sends the rebind broadcast.
     */
    private enum State {
        UnConnected, Connected, UnexpectLost, ConnectRecovered
    }

    /**
     * Null means no usable binder: putMessage and every handle method treat it as the connection
     * test. It is volatile because it is written from the connection callbacks and read on the
     * handler thread.
     */
    private volatile IAIAsrService mService;
    private State mState = State.UnConnected;
    private ConnectionCallback mConnection;

    /**
     * The handler runs on the singleton server handler thread's looper, so remote calls execute
     * one at a time there and never on the caller's thread.
     */
    private Looper mLooper = AIServerHandlerThread.getInstance().getLooper();
    private Handler mHandler = new Handler(mLooper) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_START:
                handleStartMessage((Bundle) msg.obj);
                break;
            case MSG_STOP:
                handleStopMessage();
                break;
            case MSG_REGISTER:
                // The state must be checked before registering so the rebind broadcast goes out
                // with the re-registration queued by onServiceConnected.
                if (mState == State.ConnectRecovered) {
                   broadcastRecoverConnectionSignal();
                }
                handleRegisterMessage((String) msg.obj);
                break;
            case MSG_UNREGISTER:
                handleUnregisterMessage();
                break;
            case MSG_UPDATE_GRAM:
                // Index 0 holds the resource and index 1 the grammar, in the order
                // updateGram(String, String) packs them.
                String grams[] = (String[]) msg.obj;
                handleUpdateGramMessage(grams[0], grams[1]);
                break;
            case MSG_CANCEL:
                handleCancelMessage();
                break;
            case MSG_QUERY_RES:
                handleQueryResMessage((ResQueryListener)msg.obj);
            }
        }
    };

    /**
     * Holds calls made while mService is null. They are sent in FIFO order on connect but
     * discarded on disconnect or destroy, so calls made during a lost connection are dropped, not
     * replayed.
     */
    private final Queue<Message> mPendingTasks = new LinkedList<Message>();
    /**
     * Session token returned by register and passed to every later service call; it stays 0 until
     * a registration succeeds.
     */
    private long mToken;
    private final Context mContext;
    private final ListenerStub mListener = new ListenerStub();
    /**
     * Default resource, used for registration and re-registration, by updateGram(String) and by
     * queryRes.
     */
    private String mRes;
    /**
     * Released only by the first successful connect; startListening waits on it.
     */
    private CountDownLatch mLatch = new CountDownLatch(1);

    /**
     * If the bind is refused, bindService has already reported the error and no register message
     * is queued.
     */
    private AsrClient(Context context, String res, AsrListener listener) {
        mContext = context;
        mRes = res;
        mListener.listener = listener;
        mConnection = new ConnectionCallback();
        if (bindService())
            putMessage(Message.obtain(mHandler, MSG_REGISTER, res));
    }

    /**
     * Binds by explicit component with BIND_AUTO_CREATE through the application context. On
     * refusal it reports the fixed 70916 error through mListener, which reaches the AsrListener
     * asynchronously via uiHandler.
     */
    private boolean bindService() {
        Intent intent = new Intent("com.quavador.aiserver.AIAsrService");
        intent.setClassName("com.dorbevan.carrobot", "com.quavador.aiserver.asr.AIAsrService");
        boolean ok = mContext.getApplicationContext().bindService(intent, mConnection,
                Context.BIND_AUTO_CREATE);
        if (!ok) {
            AILog.e(TAG, "bind to AIAsr service failed");
            mService = null;
            try {
                mListener.onError(new AIError(70916,
                        "\u5ba2\u6237\u7aef\u8bf7\u6c42\u8bed\u97f3\u670d\u52a1\u9519\u8bef"));
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return ok;
    }

    /**
     * Announces a recovered connection to other components, naming this service in the "service"
     * extra.
     */
    private void broadcastRecoverConnectionSignal() {
        AILog.i(TAG, "send Broadcast==>: com.quavador.aiserver.server_rebind");
        Intent intent = new Intent();
        intent.setAction("com.quavador.aiserver.server_rebind");
        intent.putExtra("service", "AIAsrService");
        mContext.sendBroadcast(intent);
    }

    /**
     * Only the context is checked; res and listener are passed through as given.
     */
    public static AsrClient createAsrClient(Context context, String res, AsrListener listener) {
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null.");
        }
        return new AsrClient(context, res, listener);
    }

    public void startListening(Bundle recognizeParam) {
       // wait briefly for the first service connection
       try {
           // Off the main thread this blocks the caller for at most 2 seconds. The start is queued
           // whether or not the connection arrived, and an interrupt only ends the wait early.
           if (Looper.myLooper() != Looper.getMainLooper())
               mLatch.await(2, TimeUnit.SECONDS);
       } catch (InterruptedException e) {
           e.printStackTrace();
       }
        putMessage(Message.obtain(mHandler, MSG_START, recognizeParam));
    }

    public void stopListening() {
        putMessage(Message.obtain(mHandler, MSG_STOP));
    }

    public void updateGram(String grammar) {
        updateGram(mRes, grammar);
    }

    /**
     * Targets an explicit resource; the one-argument overload passes mRes.
     */
    public void updateGram(String res, String grammar) {
        putMessage(Message.obtain(mHandler, MSG_UPDATE_GRAM, new String[] {
                res, grammar
        }));
    }

    public void cancel() {
        putMessage(Message.obtain(mHandler, MSG_CANCEL));
    }


    /**
     * The answer reaches the given listener through ResQueryStub, called directly from the stub's
     * thread without the uiHandler repost.
     */
    public void queryRes(ResQueryListener listener){
        putMessage(Message.obtain(mHandler, MSG_QUERY_RES, listener));
    }


    /**
     * Queued like any other call, so while still unconnected it waits in mPendingTasks, and
     * unbinding happens only once the message is handled.
     */
    public void destroy() {
        putMessage(Message.obtain(mHandler, MSG_UNREGISTER));
    }

    /**
     * The lock makes the null check and the queueing atomic with the drain in onServiceConnected.
     * Without it, a message could be offered just after the drain had emptied the queue and then
     * wait until the next connect.
     */
    private void putMessage(Message msg) {
        synchronized (mPendingTasks) {
            if (mService == null) {
                mPendingTasks.offer(msg);
            } else {
                mHandler.sendMessage(msg);
            }
        }
    }

    /**
     * On failure mToken keeps its previous value, which is 0 for a client that never registered.
     */
    private void handleRegisterMessage(String res) {
        if (!checkOpenConnection())
            return;

        try {
            mToken = mService.register(res, mListener);
            AILog.d(TAG, "service register command success");
        } catch (RemoteException e) {
            AILog.e(TAG, e + "register() failed.");
            try {
                mListener.onError(new AIError(70916,
                        "\u5ba2\u6237\u7aef\u8bf7\u6c42\u8bed\u97f3\u670d\u52a1\u9519\u8bef"));
            } catch (RemoteException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * If not connected, the unregister call is skipped, but the binding is still released.
     */
    private void handleUnregisterMessage() {
        if (checkOpenConnection()) {
            try {
                mService.unregister(mToken);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        // Clearing the field after unbinding keeps a second destroy from unbinding the same
        // connection twice.
        if (mConnection != null) {
            mContext.getApplicationContext().unbindService(mConnection);
            mConnection = null;
        }
        // Clearing and nulling under the lock makes any later call wait in the queue, where only a
        // new connect would release it.
        synchronized (mPendingTasks) {
            mPendingTasks.clear();
            mService = null;
        }
        // From here uiHandler drops every pending and future event, including the error reports
        // from later calls.
        mListener.listener = null;
    }

    private void handleStartMessage(Bundle params) {
        if (!checkOpenConnection())
            return;

        try {
            AILog.d(TAG, "service start listening command begin");
            mService.startListening(mToken, params);
            AILog.d(TAG, "service start listening command succeded");
        } catch (RemoteException e) {
            AILog.e(TAG, e + "start() failed");
            try {
                mListener.onError(new AIError(70916,
                        "\u5ba2\u6237\u7aef\u8bf7\u6c42\u8bed\u97f3\u670d\u52a1\u9519\u8bef"));
            } catch (RemoteException e1) {
                e1.printStackTrace();
            }
        }
    }

    private void handleStopMessage() {
        boolean ok = checkOpenConnection();
        if (!ok)
            return;
        try {
            mService.stopListening(mToken);
            AILog.d(TAG, "service stop command succeded");
        } catch (RemoteException e) {
            AILog.e(TAG, e + "stopAsr() failed");
            try {
                mListener.onError(new AIError(70916,
                        "\u5ba2\u6237\u7aef\u8bf7\u6c42\u8bed\u97f3\u670d\u52a1\u9519\u8bef"));
            } catch (RemoteException e1) {
                e1.printStackTrace();
            }
        }
    }

    private void handleCancelMessage() {
        if (!checkOpenConnection())
            return;
        try {
            AILog.d(TAG, "service cancel command begin");
            if (mService != null) {
                mService.cancel(mToken);
            }
            AILog.d(TAG, "service cancel command succeded");
        } catch (RemoteException e) {
            AILog.e(TAG, e + "cancel() failed");
            try {
                mListener.onError(new AIError(70916,
                        "\u5ba2\u6237\u7aef\u8bf7\u6c42\u8bed\u97f3\u670d\u52a1\u9519\u8bef"));
            } catch (RemoteException e1) {
                e1.printStackTrace();
            }

        }
    }

    protected void handleQueryResMessage(ResQueryListener listener) {
        if(!checkOpenConnection())
            return;
        try {
            // Queries by the client's default resource, not by token, so it does not depend on
            // register having succeeded.
            mService.queryIsResReady(mRes, new ResQueryStub(listener));
            AILog.d(TAG, "service query command succeded");
        } catch ( RemoteException e) {
            AILog.e(TAG, e + "queryRes() failed");
            try {
                mListener.onError(new AIError(70916,
                        "\u5ba2\u6237\u7aef\u8bf7\u6c42\u8bed\u97f3\u670d\u52a1\u9519\u8bef"));
            } catch (RemoteException e1) {
                e1.printStackTrace();
            }
        }

    }

    private void handleUpdateGramMessage(String res, String grammar) {
        boolean ok = checkOpenConnection();
        if (!ok)
            return;
        try {
            mService.updateGram(mToken, res, grammar);
            AILog.d(TAG, "service update gram command succeded");
        } catch (RemoteException e) {
            AILog.e(TAG, e + "start() failed");
            try {
                mListener.onError(new AIError(70916,
                        "\u5ba2\u6237\u7aef\u8bf7\u6c42\u8bed\u97f3\u670d\u52a1\u9519\u8bef"));
            } catch (RemoteException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Each failed check also posts one 70916 error, so every command handled while disconnected
     * produces one onError.
     */
    private boolean checkOpenConnection() {
        if (mService != null)
            return true;
        else {
            AILog.e(TAG, "not connected to the AIAsr service");
            try {
                mListener.onError(new AIError(70916,
                        "\u5ba2\u6237\u7aef\u8bf7\u6c42\u8bed\u97f3\u670d\u52a1\u9519\u8bef"));
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Request codes, read only by mHandler.
     */
    private static final int MSG_START = 1;
    private static final int MSG_STOP = 2;
    private static final int MSG_REGISTER = 3;
    private static final int MSG_UNREGISTER = 4;
    private static final int MSG_UPDATE_GRAM = 5;
    private static final int MSG_CANCEL = 6;
    private static final int MSG_QUERY_RES = 7;

    // events relayed from the service listener to the client listener
    private static final int MSG_BEGINNING_OF_SPEECH = 1;
    /**
     * These codes overlap the request codes, which causes no clash because only uiHandler reads
     * them.
     */
    private static final int MSG_END_OF_SPEECH = 3;
    private static final int MSG_ERROR = 4;
    private static final int MSG_READY_FOR_SPEECH = 5;
    private static final int MSG_RESULTS = 6;
    private static final int MSG_RMS_CHANGED = 8;
    private static final int MSG_RECORDER_STOPPED = 9;

    /**
     * Runs on the thread that delivers ServiceConnection callbacks, so it shares mService and
     * mPendingTasks with the handler thread through the lock.
     */
    private class ConnectionCallback implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            synchronized (mPendingTasks) {
                mService = IAIAsrService.Stub.asInterface(service);
                AILog.d(TAG, "onServiceConnected - Success");

                switch(mState){
                case UnConnected:
                    mState = State.Connected;
                    break;
                case UnexpectLost:
                    mState = State.ConnectRecovered;
                    // mService is already set, so putMessage posts this register straight to
                    // mHandler. It therefore runs before the queued tasks drained below, and they
                    // run with the renewed token.
                    putMessage(Message.obtain(mHandler, MSG_REGISTER, mRes));
                    break;
                default:
                    mState = State.Connected;
                }

                while (!mPendingTasks.isEmpty()) {
                    mHandler.sendMessage(mPendingTasks.poll());
                }
            }
            // The guard counts down once; later reconnects find the count at zero and skip it.
            if (mLatch.getCount() == 1){
                mLatch.countDown();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            synchronized (mPendingTasks) {
                mService = null;
                mPendingTasks.clear();
            }
            AILog.w(TAG, "onServiceDisconnected - Success");
            // Rebinds only after a live connection. A disconnect in UnConnected or UnexpectLost
            // does not trigger another bind, and its queued work has already been cleared.
            if (mState == State.Connected || mState == State.ConnectRecovered) {
                mState = State.UnexpectLost;
                bindService();
            }
        }
    }

    /**
     * Adapts the remote resource-query callback to the caller's ResQueryListener, one instance per
     * query.
     */
    private class ResQueryStub extends IResQueryListener.Stub{
        public ResQueryListener listener;
        public ResQueryStub(ResQueryListener listener){
            this.listener = listener;
        }

        @Override
        public void onQueryResult(String res, boolean isReady) {
            listener.onQueryResult(res, isReady);
        }

    }

    /**
     * Receives service events and reposts each onto uiHandler, so AsrListener methods run on one
     * thread in arrival order.
     */
    private class ListenerStub extends IAIAsrServiceListener.Stub {

        private AsrListener listener;

        /**
         * The no-argument Handler binds to the looper of the thread constructing the AsrClient,
         * since ListenerStub is a field initializer, so that thread must have a looper.
         */
        private final Handler uiHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (listener == null) {
                    return;
                }
                switch (msg.what) {
                case MSG_READY_FOR_SPEECH:
                    listener.onReadyForSpeech();
                    break;
                case MSG_BEGINNING_OF_SPEECH:
                    listener.onBeginningOfSpeech();
                    break;
                case MSG_END_OF_SPEECH:
                    listener.onEndOfSpeech();
                    break;
                case MSG_ERROR:
                    listener.onError((AIError) msg.obj);
                    break;
                case MSG_RESULTS:
                    listener.onResults((AIResult) msg.obj);
                    break;
                case MSG_RMS_CHANGED:
                    listener.onRmsChanged((Float) msg.obj);
                    break;
                case MSG_RECORDER_STOPPED:
                    listener.onRecorderStopped();
                    break;
                }
            }
        };

        @Override
        public void onReadyForSpeech() {
            Message.obtain(uiHandler, MSG_READY_FOR_SPEECH).sendToTarget();
        }

        @Override
        public void onBeginningOfSpeech() {
            Message.obtain(uiHandler, MSG_BEGINNING_OF_SPEECH).sendToTarget();
        }

        @Override
        public void onRmsChanged(float rms) {
            // rms is boxed to Float here and unboxed by the cast in handleMessage.
            Message.obtain(uiHandler, MSG_RMS_CHANGED, rms).sendToTarget();
        }

        @Override
        public void onEndOfSpeech() {
            Message.obtain(uiHandler, MSG_END_OF_SPEECH).sendToTarget();
        }

        @Override
        public void onError(AIError error) throws RemoteException {
            Message.obtain(uiHandler, MSG_ERROR, error).sendToTarget();
        }

        @Override
        public void onResults(AIResult results) {
            Message.obtain(uiHandler, MSG_RESULTS, results).sendToTarget();
        }

        @Override
        public void onRecorderStopped() {
            Message.obtain(uiHandler, MSG_RECORDER_STOPPED).sendToTarget();
        }
    }



}
