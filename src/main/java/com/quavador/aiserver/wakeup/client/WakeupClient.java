/*
 * Client-side proxy that binds to a remote wakeup service over AIDL and forwards register, start,
 * stop, grammar update, resource query and unregister requests to it. Public calls become Messages
 * handled on the shared AIServerHandlerThread looper. While no service binder is held, they wait
 * in mPendingTasks and are flushed on connection, under the same lock that guards mService.
 * register returns the token used by later calls. Service callbacks arriving on binder threads are
 * reposted to the thread that created the client, and an unexpected disconnect leads to a rebind,
 * a new register and a rebind broadcast.
 */
package com.quavador.aiserver.wakeup.client;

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
import com.quavador.aiserver.wakeup.IAIWakeupService;
import com.quavador.aiserver.wakeup.IAIWakeupServiceListener;
import com.quavador.common.util.AILog;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class WakeupClient {

    public static final String WAKEUP_RES_XIAOLE = "xiaole";
    public static final String WAKEUP_RES_DEFAULT = "default";
    public static final String WAKEUP_RES_SELECT = "select";
    public static final String WAKEUP_RES_DNN = "xiaole_dnn";

    public static final String TAG = "WakeupClient";
    public static final String KEY_WAKEUP_WORDS = "words";
    public static final String KEY_THRESHOLD = "threshold";

    /**
     * Volatile because it is written in the connection callbacks and read without the lock by
     * checkOpenConnection and the handlers.
     */
    private volatile IAIWakeupService mService;
    private  WakeupConnection mConnection;
    private  long mToken;

    /**
     * Moves UnConnected to Connected on the first connect, Connected or ConnectRecovered to
     * UnexpectLost on disconnect, and UnexpectLost to ConnectRecovered on the next connect.
     */
    private  State mState = State.UnConnected;
    private  Handler mHandler;
    private  Looper mLooper;
    /**
     * Also serves as the lock for every write of mService, so queueing and flushing can't
     * interleave with a connect or disconnect.
     */
    private  final Queue < Message > mPendingTasks = new LinkedList < Message >();
    /**
     * Its callback Handler is built while this client is constructed, so the constructing thread
     * must have a Looper or the Handler constructor throws.
     */
    private  final WakeupServiceListener mListener = new WakeupServiceListener();
    private final Context mContext;
    private String mRes;
    private static final int MSG_START = 1;
    private static final int MSG_STOP = 2;
    private static final int MSG_REGISTER = 3;
    private static final int MSG_UNREGISTER = 4;
    private static final int MSG_UPDATE_GRAM = 5;
    private static final int MSG_RES_QUERY = 6;

    private enum State {
        UnConnected,
        Connected,
        UnexpectLost,
        ConnectRecovered
    }

    /**
     * Counted down only by the first successful connection; later reconnects leave it at zero, so
     * startWakeup then never waits.
     */
    private CountDownLatch mLatch= new CountDownLatch(1);

    /**
     * The register request goes through putMessage, so while the service is not yet connected it
     * waits in mPendingTasks and runs ahead of any later request. If binding fails, the error is
     * reported and no register is queued.
     */
    private WakeupClient(Context context, String res, WakeupListener listener) {
        mLooper = AIServerHandlerThread.getInstance().getLooper();
        initHandler(mLooper);
        mContext = context;
        mRes = res;
        mListener.listener = listener;
        mConnection = new WakeupConnection();
        if (bindService()) {
            putMessage(Message.obtain(mHandler, MSG_REGISTER, res));
        }
    }

    /**
     * The explicit intent names a fixed package and service class. On failure, mService is cleared
     * and the error goes through mListener, so the app sees it on its own thread. This method is
     * called again from onServiceDisconnected to rebind.
     */
    private boolean bindService() {
        Intent intent = new Intent("com.quavador.aiserver.AIWakeupService");
        intent.setClassName("com.dorbevan.carrobot", "com.quavador.aiserver.wakeup.AIWakeupService");
        boolean bindSuccess = mContext.getApplicationContext().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        if (!bindSuccess) {
            AILog.e(TAG, "bind to AIWakeup service failed");
            mService = null;
            mListener.onError(new AIError(70916, "\u5ba2\u6237\u7aef\u8bf7\u6c42\u8bed\u97f3\u670d\u52a1\u9519\u8bef"));
        }
        return bindSuccess;
    }

    /**
     * Sent only while the register message is handled in the ConnectRecovered state; the service
     * extra identifies which service was reconnected.
     */
    private void broadcastRecoverConnectionSignal() {
        AILog.i(TAG, "send Broadcast==>: " +
                "com.quavador.aiserver.server_rebind");
        Intent intent = new Intent();
        intent.setAction("com.quavador.aiserver.server_rebind");
        intent.putExtra("service",
                "AIWakeupService");
        mContext.sendBroadcast(intent);
    }

    /**
     * Only the context is checked; res and listener are passed on unchecked.
     */
    public static WakeupClient createWakeupClient(Context context,String res, WakeupListener listener){
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null.");
        }
        return new WakeupClient(context,res,listener);
    }

    public  void startWakeup(Bundle params) {
        try {
            // Waits at most 2 seconds for the first connection, but never on the main thread,
            // where the connection callback runs; on timeout, interrupt or no wait the start
            // is still queued and runs once the service connects.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                mLatch.await(2,TimeUnit.SECONDS);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        putMessage(Message.obtain(mHandler, MSG_START, params));
    }

    public  void stopWakeup() {
        putMessage(Message.obtain(mHandler, MSG_STOP));
    }

    public  void queryRes(ResQueryListener listener) {
        putMessage(Message.obtain(mHandler, MSG_RES_QUERY, listener));
    }

    public  void updateGram(String gram) {
        putMessage(Message.obtain(mHandler, MSG_UPDATE_GRAM, gram));
    }


    /**
     * Queued like the other requests, so before a connection it waits behind them. Its handler
     * both unregisters and unbinds.
     */
    public void destroy() {
        putMessage(Message.obtain(mHandler, MSG_UNREGISTER));
    }

    private void initHandler(Looper looper) {
        // Runs on the shared server looper, so all service calls from this client run one at a
        // time, in the order they were sent.
        mHandler = new Handler(looper) {

            @Override
            public void handleMessage(Message msg) {

                switch (msg.what) {
                    case MSG_START:
                        handleStartMessage((Bundle)msg.obj);
                        break;

                    case MSG_STOP:
                        handleStopMessage();
                        break;
                    case MSG_REGISTER:
                        // The broadcast precedes the new register so it fires only on
                        // re-registration after a recovered connection; a first register in the
                        // Connected state skips it.
                        if (mState == State.ConnectRecovered) {
                            broadcastRecoverConnectionSignal();
                        }

                        handleRegisterMessage((String) msg.obj);
                        break;
                    case MSG_UNREGISTER:
                        handleUnregisterMessage();
                        break;
                    case MSG_UPDATE_GRAM:
                        handleUpdateGramMessage((String) msg.obj);
                        break;
                    case MSG_RES_QUERY:
                        handleQueryResMessage((ResQueryListener) msg.obj);
                        break;

                    default:
                        break;

                }

            }
        };
    }

    /**
     * The null check and the enqueue hold the same lock that onServiceConnected holds while
     * draining, so no message can land in the queue just after a drain and sit there until the
     * next connection.
     */
    private  void putMessage(Message msg) {
        synchronized (mPendingTasks) {
            if (mService == null) {
                mPendingTasks.offer(msg);
            } else {
                mHandler.sendMessage(msg);
            }
        }
    }

    /**
     * The returned token identifies this client in every later start, stop, update and unregister
     * call, and a reconnect replaces it. On failure the error is reported and the previous token
     * is kept.
     */
    private void handleRegisterMessage(String res) {
        if (checkOpenConnection()) {
            try {
                mToken = mService.register(res, mListener);
                AILog.d(TAG, "service register command success");
            } catch (RemoteException e) {
                AILog.e(TAG, e + "register() failed.");
                mListener.onError(new AIError(70916, "\u5ba2\u6237\u7aef\u8bf7\u6c42\u8bed\u97f3\u670d\u52a1\u9519\u8bef"));
            }

        }
    }

    /**
     * Unbinding happens even when the unregister call could not be made. An explicit unbindService
     * doesn't invoke onServiceDisconnected, so no rebind follows. Clearing the queue and mService
     * under the lock makes later requests queue instead of reaching the service, and nulling the
     * app listener makes the callback handler drop events still in flight. mConnection is nulled
     * so that a second unbind is skipped.
     */
    private  void handleUnregisterMessage() {
        if (checkOpenConnection()) {
            try {
                mService.unregister(mToken);
                AILog.d(TAG, "service unregister command success");
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        if (mConnection != null) {
            mContext.getApplicationContext().unbindService(mConnection);
            mConnection = null;
            AILog.d(TAG, "AIWakeupService unbind");
        }
        synchronized (mPendingTasks) {
            mPendingTasks.clear();
            mService = null;
        }
        mListener.listener = null;
    }

    /**
     * Uses the token from the last successful register; a start sent before connecting runs after
     * the constructor's register, because the queue is first in, first out.
     */
    private  void handleStartMessage(Bundle params) {
        if (checkOpenConnection()) {
            try {
                mService.startWakeup(mToken, params);
                AILog.d(TAG, "service start listening command succeded");
            } catch (RemoteException e) {
                AILog.e(TAG, e + "start() failed");
                mListener.onError(new AIError(70916, "\u5ba2\u6237\u7aef\u8bf7\u6c42\u8bed\u97f3\u670d\u52a1\u9519\u8bef"));
            }
        }
    }

    private  void handleStopMessage() {
        if (checkOpenConnection()) {
            try {
                mService.stopWakeup(mToken );
                AILog.d(TAG, "service stop command succeded");
            } catch (RemoteException e) {
                AILog.e(TAG, e + "stopWakeup() failed");
                mListener.onError(new AIError(70916, "\u5ba2\u6237\u7aef\u8bf7\u6c42\u8bed\u97f3\u670d\u52a1\u9519\u8bef"));
            }
        }
    }

    /**
     * Sends the client's resource name along with the token, so the grammar applies to the
     * resource this client registered.
     */
    private  void handleUpdateGramMessage(String gram) {
        if (checkOpenConnection()) {
            try {
                mService.updateGram(mToken, mRes, gram);
                AILog.d(TAG, "service update gram command succeded");
            } catch (RemoteException e) {
                AILog.e(TAG, e + "start() failed");
                mListener.onError(new AIError(70916, "\u5ba2\u6237\u7aef\u8bf7\u6c42\u8bed\u97f3\u670d\u52a1\u9519\u8bef"));
            }
        }
    }

    /**
     * Queries by resource name, not by token, and wraps the app listener in a Binder callback for
     * the service to answer.
     */
    protected void handleQueryResMessage(ResQueryListener listener) {
        if (checkOpenConnection()) {
            try {
                mService.queryIsResReady(mRes, new ResQueryCallback(listener));
                AILog.d(TAG, "service query command succeded");
            } catch (RemoteException e) {
                AILog.e(TAG, e + "queryRes() failed");
                mListener.onError(new AIError(70916, "\u5ba2\u6237\u7aef\u8bf7\u6c42\u8bed\u97f3\u670d\u52a1\u9519\u8bef"));
            }
        }

    }

    /**
     * Unlike WakeupServiceListener, it calls the app listener directly on the binder thread that
     * delivers the result, without reposting to the client's thread.
     */
    private class ResQueryCallback extends IResQueryListener.Stub {
        public ResQueryListener listener;
        public ResQueryCallback(ResQueryListener listener) {
            this.listener = listener;
        }

        @Override
        public void onQueryResult(String res, boolean isReady) {
            listener.onQueryResult(res, isReady);

        }
    }

    /**
     * Android delivers these callbacks on the main thread, which is why startWakeup does not wait
     * on the latch there.
     */
    private  class WakeupConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            synchronized (mPendingTasks) {
                mService = IAIWakeupService.Stub.asInterface(service);
                AILog.d(TAG, "onServiceConnected - Success");
                // On recovery, the register message is sent before the queue is drained, so
                // requests queued after the disconnect run with the new token. Calling putMessage
                // here re-enters the same lock, and because mService is already set, the message
                // goes straight to the handler.
                switch (mState) {
                    case UnConnected:
                        mState = State.Connected;
                        break;
                    case UnexpectLost:
                        mState = State.ConnectRecovered;
                        putMessage(Message.obtain(mHandler, MSG_REGISTER, mRes));
                        break;
                    default:
                        mState = State.Connected;
                        break;
                }

                while (!mPendingTasks.isEmpty()) {
                    mHandler.sendMessage(mPendingTasks.poll());
                }
            }
            if(mLatch.getCount() == 1){
                mLatch.countDown();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Messages already handed to the handler still run, but they find mService null, and
            // checkOpenConnection reports an error for each.
            synchronized (mPendingTasks) {
                mService = null;
                mPendingTasks.clear();
            }
            AILog.w(TAG, "onServiceDisconnected - Success");

            // The client rebinds only if it had been connected; marking UnexpectLost makes the
            // next connect queue a fresh register. A client that never connected, or was unbound
            // by destroy, does not rebind.
            if (mState == State.Connected || mState == State.ConnectRecovered) {
                mState = State.UnexpectLost;
                bindService();
            }

        }
    }

    /**
     * Receives service events on binder threads and reposts each one as a message to a handler on
     * the client's creating thread, where the app listener is called.
     */
    private  class WakeupServiceListener extends IAIWakeupServiceListener.Stub {
        private static final int MESSAGE_ERROR = 4;
        private static final int MESSAGE_WAKEUP = 6;
        private static final int MESSAGE_WAKEUP_STARTED = 8;
        private static final int MESSAGE_WAKEUP_STOPPED = 9;

        private WakeupListener listener;
        /**
         * A Handler created without a Looper argument uses the Looper of the thread that
         * constructs WakeupClient. The null listener check drops events that arrive after
         * unregistering.
         */
        private final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (listener != null) {
                    Object []params;
                    switch (msg.what) {
                        case MESSAGE_WAKEUP:
                            // The array is built in onWakeup as angle, beam, recordId and result,
                            // with angle and beam boxed to Double and Integer; these casts depend
                            // on that order.
                            params = (Object []) msg.obj;
                            listener.onWakeup((Double) params[0], (Integer) params[1],
                                    (String) params[2], (AIResult) params[3]);
                            break;
                        case MESSAGE_ERROR:
                            listener.onError((AIError) msg.obj);
                            break;
                        case MESSAGE_WAKEUP_STARTED:
                            listener.onWakeupStarted();
                            break;
                        case MESSAGE_WAKEUP_STOPPED:
                            listener.onWakeupStopped();
                            break;

                        default:
                            break;
                    }
                }

            }
        };

        @Override
        public void onError(final AIError error) {
            Message.obtain(handler, MESSAGE_ERROR, error).sendToTarget();

        }

        @Override
        public void onWakeup(double angle, int beam, String recordId, AIResult result) {
            Message.obtain(handler, MESSAGE_WAKEUP, new Object[] { angle, beam, recordId, result }).sendToTarget();

        }

        @Override
        public void onWakeupStarted() {
            Message.obtain(handler, MESSAGE_WAKEUP_STARTED).sendToTarget();
        }

        @Override
        public void onWakeupStopped() {
            Message.obtain(handler, MESSAGE_WAKEUP_STOPPED).sendToTarget();
        }
    }

    /**
     * When no binder is held, the method returns false and reports the error through mListener, so
     * the app gets onError on its own thread. The logged name is read from the current stack,
     * three frames up from the getStackTrace frame.
     */
    private  boolean checkOpenConnection() {
        if (mService != null) {
            return true;
        } else {
            AILog.e(TAG, "not connected to the AIWakeup service"
                    + ":" + Thread.currentThread().getStackTrace()[3].getMethodName());
            mListener.onError(new AIError(70916, "\u5ba2\u6237\u7aef\u8bf7\u6c42\u8bed\u97f3\u670d\u52a1\u9519\u8bef"));
            return false;
        }
    }
}
