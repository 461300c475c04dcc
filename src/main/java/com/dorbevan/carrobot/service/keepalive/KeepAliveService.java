/*
 * Started service that periodically checks binders and shows a foreground notification while
 * MainActivity.paused is true. onStartCommand creates a HandlerThread and its KeepAliveHandler
 * once, then puts KeepAliveTask on the Timer. Each run asks KeepAliveHealthManager to check its
 * binders, so dead-binder messages reach handleMessage on the handler thread, where what 1 rebinds
 * BtCommServiceConnector. The same run then starts or stops the foreground notice. onDestroy
 * cancels the timer, releases the manager singleton and quits the handler's looper.
 */
package com.dorbevan.carrobot.service.keepalive;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.carrobot.R;
import com.dorbevan.carrobot.activity.MainActivity;
import com.dorbevan.carrobot.bluetoothsync.BtCommServiceConnector;
import com.dorbevan.carrobot.service.BaseService;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 用来保活主service的服务。
 *
 */
public class KeepAliveService extends BaseService {
    private static final String TAG = "KeepAliveService";

    private HandlerThread handlerThread;
    private KeepAliveHandler keepAliveHandler;
    private boolean destroyed = false;
    /**
     * Final and created once per service object; after onDestroy cancels it, any further schedule
     * call on it throws IllegalStateException.
     */
    private final Timer timer = new Timer();

    /**
     * Tracks the foreground state so startForeground and stopForeground are only called when the
     * state actually changes between timer ticks.
     */
    private boolean foregroundStarted = false;

    @Override
    public void onCreate() {
        super.onCreate();

        AILog.i(TAG, "onCreate...");
    }

    private void startForegroundNotice() {
        if (!foregroundStarted) {
            Notification.Builder builder = new Notification.Builder(this);
            builder.setSmallIcon(R.drawable.ic_notify_launcher);
            builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_notify_launcher));
            builder.setContentTitle("车萝卜");
            builder.setContentText("车萝卜青春版运行中");

            Intent intent = new Intent(this, MainActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 1, intent, PendingIntent.FLAG_IMMUTABLE);

            builder.setContentIntent(pendingIntent);
            // Notification id 1 is what stopForeground(true) later removes.
            startForeground(1, builder.build());
            foregroundStarted = true;
        }
    }

    private void stopForegroundNotice() {
        if (foregroundStarted) {
            stopForeground(true);
            foregroundStarted = false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AILog.i(TAG, "onStartCommand...");
        registerConnectivityReceiver();
        // The thread and handler are created once and reused, but each onStartCommand call schedules
        // another task on the Timer.
        if (handlerThread == null) {
            handlerThread = new HandlerThread("CarrobotKeepAlive-Thread");
            handlerThread.start();
        }
        if (keepAliveHandler == null) {
            // The handler is bound to the HandlerThread's looper, so handleMessage and the rebind
            // run there rather than on the main thread.
            keepAliveHandler = new KeepAliveHandler(handlerThread.getLooper());
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                timer.schedule(new KeepAliveTask(), 1000, 6000);   // 1秒后开始，每隔6秒执行一次任务
            }
        }).start();


        // START_NOT_STICKY: if the process is killed, the system does not recreate this service
        // until something starts it again.
        return Service.START_NOT_STICKY;
    }

    class KeepAliveTask extends TimerTask {

        @Override
        public void run() {
            if (handlerThread != null && !handlerThread.isAlive()) {
                AILog.i(TAG, "KeepAliveTask run...");
            }
            // This runs on the Timer thread; any dead-binder notice is handed to
            // keepAliveHandler's thread instead of being acted on here.
            KeepAliveHealthManager.getInstance().checkBinders(keepAliveHandler);

            // The static pause flag is read on every tick, so the notification follows the
            // activity state with up to one period of delay.
            if (MainActivity.paused) {
                startForegroundNotice();
            } else {
                stopForegroundNotice();
            }
        }
    }

    @Override
    public void onDestroy() {
        AILog.i(TAG, "onDestroy...");
        unregisterConnectivityReceiver();
        destroyed = true;
        // Cancelling stops future runs; a run already in progress may still finish.
        timer.cancel();
        KeepAliveHealthManager.getInstance().release();
        if (keepAliveHandler != null) {
            // Quitting the looper ends the HandlerThread's loop and drops any messages still
            // queued.
            keepAliveHandler.getLooper().quit();
            keepAliveHandler = null;
        }
        if (handlerThread != null) {
            handlerThread.interrupt();
            handlerThread = null;
        }
        super.onDestroy();
    }


    /**
     * Only what 1 has an action, rebinding the Bluetooth comm service with the application
     * context; every other code is ignored.
     */
    private void dispatchMessage(Integer what) {
        switch (what) {
            default:
                break;
            case 1:
                BtCommServiceConnector.getInstance().bindService(this.getApplicationContext());
                break;
        }
    }


    class KeepAliveHandler extends Handler {

        public KeepAliveHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            AILog.i(TAG, "handleMessage : " + msg.what);
            KeepAliveService.this.dispatchMessage(msg.what);
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }
}
