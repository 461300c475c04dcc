/*
 * Client for the speech synthesis service: each public command becomes a Handler message run on
 * the shared AIServerHandlerThread looper, so calls to the service are serialized there. While no
 * service binder is held, putMessage parks messages in mPendingTasks, and onServiceConnected
 * flushes them in order. The constructor binds and queues a register message whose returned token
 * is passed to every later service call. Service callbacks arrive through TtsListenerStub and are
 * reposted to the creating thread's looper before reaching TtsListener. An unexpected disconnect
 * triggers a rebind, a re-register and a broadcast; destroy unregisters, unbinds and drops the
 * listener.
 */
package com.quavador.aiserver.tts.client;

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
import com.quavador.aiserver.AIServerHandlerThread;
import com.quavador.aiserver.tts.IAITtsService;
import com.quavador.aiserver.tts.IAITtsServiceListener;
import com.quavador.common.util.AILog;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Tts进程客户端，提供调用语音合成服务的接口。
 */
public class TtsClient {

    public static final String TAG = "TtsClient";
    public static final String KEY_UTTERANCEID = "utteranceId";
    public static final String KEY_STREAM_TYPE = "streamType";
    public static final String KEY_QUEUE_MODE = "queueMode";
    public static final String KEY_REFTEXT = "refText";
    public static final String KEY_SPEECHRATE = "speechRate";
    /**
     * Counted down once, on the first connection; speak waits on it so an early command from a
     * worker thread can find the service bound.
     */
    private CountDownLatch mLatch;

    private enum State {
        /**
         * 未连接的状态
         */
        UnConnected,
        /**
         * 正常连接的状态
         */
        Connected,
        /**
         * 非正常断开连接的状态
         */
        UnexpectLost,
        /**
         * 恢复连接的状态
         */
        ConnectRecovered
    }

    /**
     * Token returned by register and passed to each later service call; it stays 0 until the
     * register message has run.
     */
    private long mToken;
    /**
     * Volatile because it is set in the connection callbacks and read by the handle methods on the
     * handler thread.
     */
    private volatile IAITtsService mService;
    /**
     * UnConnected becomes Connected on the first bind; a lost connection becomes UnexpectLost,
     * then ConnectRecovered on rebind.
     */
    private State mState = State.UnConnected;
    private final Context mContext;
    private int mResId;
    private ServiceConnectionImpl mConnection;

    private static final int MSG_SPEAK = 1;
    private static final int MSG_SHUTUP = 2;
    private static final int MSG_REGISTER = 3;
    private static final int MSG_UNREGISTER = 4;
    private static final int MSG_SETUP_VOLUME = 5;
    private static final int MSG_PAUSE = 6;
    private static final int MSG_RESUME = 7;

    private Looper mLooper = AIServerHandlerThread.getInstance().getLooper();
    private Handler mHandler = new Handler(mLooper) {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SPEAK:
                    handleSpeakMessage((Bundle) msg.obj);
                    break;
                case MSG_REGISTER:
                    // After a recovered connection, the rebind broadcast goes out before the
                    // client registers again.
                    if (mState == State.ConnectRecovered) {
                        broadcastRecoverConnectionSignal();
                    }
                    handleRegisterMessage((Integer) msg.obj);
                    break;
                case MSG_SHUTUP:
                    handleShutupMessage();
                    break;
                case MSG_UNREGISTER:
                    handleUnregisterMessage();
                    break;
                case MSG_SETUP_VOLUME:
                    handleSetupVolume((float[]) msg.obj);
                    break;
                case MSG_PAUSE:
                    handlePause();
                    break;
                case MSG_RESUME:
                    handleResume();
                    break;
            }
        }
    };
    /**
     * The lock on this queue also covers mService changes in putMessage and the connection
     * callbacks, so no message can be queued after the flush has run but before mService is seen
     * as set.
     */
    private final Queue<Message> mPendingTasks = new LinkedList<Message>();

    private final TtsListenerStub mListener = new TtsListenerStub();

    private TtsClient(Context context, int resId, TtsListener listener) {
        mLatch = new CountDownLatch(1);
        mContext = context;
        mResId = resId;
        // The listener is attached before binding so that a bind failure reported by bindService
        // already reaches it.
        mListener.listener = listener;
        mConnection = new ServiceConnectionImpl();
        // The register message is queued only when binding started; with mService still null, it
        // waits in mPendingTasks until connected.
        if (bindService()) {
            putMessage(Message.obtain(mHandler, MSG_REGISTER, resId));
        }
    }

    /**
     * 绑定AITtsService服务
     *
     * @return 是否绑定成功
     */
    private boolean bindService() {
        Intent intent = new Intent("com.quavador.aiserver.AITtsService");
        intent.setClassName("com.dorbevan.carrobot",
                "com.quavador.aiserver.tts.AITtsService");
        boolean bind = mContext.getApplicationContext().bindService(intent,
                mConnection, Context.BIND_AUTO_CREATE);
        if (!bind) {
            AILog.e(TAG, "bind to AITts service failed");
            mService = null;
            // A failed bind is reported through mListener with an empty utterance id, so it
            // reaches TtsListener on the callback thread.
            mListener.onError("", new AIError(70916, "客户端请求语音服务错误" + ""));
        }
        return bind;
    }

    /**
     * 发送服务重新绑定的广播。
     */
    private void broadcastRecoverConnectionSignal() {
        AILog.i(TAG, "send Broadcast==>: com.quavador.aiserver.server_rebind");
        Intent intent = new Intent();
        intent.setAction("com.quavador.aiserver.server_rebind");
        intent.putExtra("service", "AITtsService");
        mContext.sendBroadcast(intent);
    }

    private class ServiceConnectionImpl implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            synchronized (mPendingTasks) {
                mService = IAITtsService.Stub.asInterface(service);
                AILog.d(TAG, "onServiceConnected - Success");
                // On recovery, mService is already set, so the register message goes straight to
                // the handler ahead of the flushed pending tasks, giving a fresh token before
                // queued commands run.
                switch (mState) {
                    case UnConnected:
                        mState = State.Connected;
                        break;
                    case UnexpectLost:
                        mState = State.ConnectRecovered;
                        putMessage(Message.obtain(mHandler, MSG_REGISTER, mResId));
                        break;
                    default:
                        mState = State.Connected;
                        break;
                }
                // Polling in order keeps commands in the order they were issued.
                while (!mPendingTasks.isEmpty()) {
                    mHandler.sendMessage(mPendingTasks.poll());
                }
            }
            if (mLatch.getCount() == 1) {
                mLatch.countDown();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            synchronized (mPendingTasks) {
                // Messages already posted to mHandler are not removed; they will find mService
                // null and report an error through checkOpenConnection.
                mService = null;
                mPendingTasks.clear();
            }
            AILog.w(TAG, "onServiceDisconnected - Success");
            // Only a connection that had been up is rebound; a state of UnConnected or
            // UnexpectLost is left alone.
            if (mState == State.Connected || mState == State.ConnectRecovered) {
                mState = State.UnexpectLost;
                bindService();
            }
        }
    }

    private class TtsListenerStub extends IAITtsServiceListener.Stub {

        private TtsListener listener;

        private final static int MSG_ON_READY = 6;
        private final static int MSG_ON_COMPLETED = 8;
        private final static int MSG_ON_ERROR = 4;
        /**
         * new Handler() binds to the looper of the thread that constructs the TtsClient, so that
         * thread must have a Looper, and TtsListener callbacks run on it.
         */
        private final Handler callbackHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // After destroy the listener is null and remaining callbacks are dropped.
                if (listener != null)
                    switch (msg.what) {
                        case MSG_ON_READY:
                            listener.onReady((String) msg.obj);
                            break;
                        case MSG_ON_COMPLETED:
                            listener.onUtteranceCompleted((String) msg.obj);
                            break;
                        case MSG_ON_ERROR:
                            Object[] data = (Object[]) msg.obj;
                            listener.onError((String) data[0], (AIError) data[1]);
                            break;
                    }
            }
        };

        @Override
        public void onReady(String utteranceId) {
            Message.obtain(callbackHandler, MSG_ON_READY, utteranceId)
                    .sendToTarget();
        }

        @Override
        public void onUtteranceCompleted(String utteranceId) {
            Message.obtain(callbackHandler, MSG_ON_COMPLETED, utteranceId)
                    .sendToTarget();
        }

        @Override
        public void onError(String utteranceId, AIError error) {
            // Message.obj holds one object, so the id and error are packed as a two-element array
            // and unpacked by index in handleMessage.
            Message.obtain(callbackHandler, MSG_ON_ERROR, new Object[]{utteranceId, error}).sendToTarget();
        }
    }

    public static TtsClient createTtsClient(Context context, int resId,
                                            TtsListener listener) {
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null.");
        }
        return new TtsClient(context, resId, listener);
    }

    public void speak(Bundle args) {
        AILog.d(TAG, "service speak SPEAK send");
        try {
            // Off the main thread this waits at most 2 seconds for the first connection. The main
            // thread delivers the connect callback, so it does not wait. On timeout or interrupt the
            // command is still queued, and it is held in mPendingTasks if the service is not yet
            // bound.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                mLatch.await(2, TimeUnit.SECONDS);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        putMessage(Message.obtain(mHandler, MSG_SPEAK, args));
    }

    public void shutup() {
        putMessage(Message.obtain(mHandler, MSG_SHUTUP));
    }

    public void pause() {
        putMessage(Message.obtain(mHandler, MSG_PAUSE));
    }

    public void resume() {
        putMessage(Message.obtain(mHandler, MSG_RESUME));
    }

    public void setupVolume(float volLeft, float volRight) {
        putMessage(Message.obtain(mHandler, MSG_SETUP_VOLUME, new float[]{volLeft, volRight}));
    }

    public void destroy() {
        putMessage(Message.obtain(mHandler, MSG_UNREGISTER));
    }

    /**
     * The null check and the enqueue or send happen under one lock, so onServiceConnected either
     * sees this message in the queue or the message is sent directly.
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

    private void handleRegisterMessage(int resId) {
        if (checkOpenConnection()) {
            try {
                // The token comes from the service and identifies this client in speak, shutUp,
                // pause, resume, setupVolume and unregister.
                mToken = mService.register(resId, mListener);
                AILog.d(TAG, "service register command success");
            } catch (RemoteException e) {
                AILog.e(TAG, e + "register() failed.");
                mListener.onError("", new AIError(70916, "客户端请求语音服务错误" + ""));
            }
        }
    }

    private void handleUnregisterMessage() {
        if (checkOpenConnection()) {
            try {
                mService.unregister(mToken);
                AILog.d(TAG, "service unregister command success");
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        // Nulling mConnection after unbinding makes a second destroy skip the unbind.
        if (mConnection != null) {
            mContext.getApplicationContext().unbindService(mConnection);
            mConnection = null;
        }
        // With mService null, commands issued after destroy go to mPendingTasks instead of the
        // handler.
        synchronized (mPendingTasks) {
            mPendingTasks.clear();
            mService = null;
        }
        mListener.listener = null;
    }

    private void handleSpeakMessage(Bundle args) {
        if (checkOpenConnection()) {
            try {
                AILog.d(TAG, "service speak command before " + args.getString(KEY_REFTEXT));
                mService.speak(mToken, args);
                AILog.d(TAG, "service speak command succeded " + args.getString(KEY_REFTEXT));
            } catch (RemoteException e) {
                AILog.e(TAG, e + "speak() failed");
                mListener.onError("", new AIError(70916, "客户端请求语音服务错误" + ""));
            }
        }
    }

    private void handleShutupMessage() {
        if (checkOpenConnection()) {
            try {
                mService.shutUp(mToken);
                AILog.d(TAG, "service shutup command succeded");
            } catch (RemoteException e) {
                AILog.e(TAG, e + "shutup() failed");
                mListener.onError("", new AIError(70916, "客户端请求语音服务错误" + ""));
            }
        }
    }

    protected void handleSetupVolume(float[] value) {
        if (checkOpenConnection()) {
            try {
                // Index 0 is the left volume and index 1 the right, as packed by setupVolume.
                mService.setupVolume(mToken, value[0], value[1]);
                AILog.d(TAG, "service setup volume command succeded");
            } catch (RemoteException e) {
                AILog.e(TAG, e + "setupVol() failed");
                mListener.onError("", new AIError(70916, "客户端请求语音服务错误" + ""));
            }
        }
    }

    protected void handleResume() {
        if (checkOpenConnection()) {
            try {
                mService.resume(mToken);
                AILog.d(TAG, "service resume command succeded");
            } catch (RemoteException e) {
                AILog.e(TAG, e + "resume() failed");
                mListener.onError("", new AIError(70916, "客户端请求语音服务错误" + ""));
            }
        }
    }

    protected void handlePause() {
        if (checkOpenConnection()) {
            try {
                mService.pause(mToken);
                AILog.d(TAG, "service pause command succeded");
            } catch (RemoteException e) {
                AILog.e(TAG, e + "pause() failed");
                mListener.onError("", new AIError(70916, "客户端请求语音服务错误" + ""));
            }
        }
    }

    /**
     * When no binder is held, an error with an empty utterance id goes to the listener and false
     * is returned, so the caller skips the service call.
     */
    private boolean checkOpenConnection() {
        if (mService == null) {
            AILog.e(TAG, "not connected to the AITts service");
            mListener.onError("", new AIError(70916, "客户端请求语音服务错误" + ""));
            return false;
        }
        return true;
    }
}
