/*
 * Pairs a blocking queue with one worker thread and a self-repeating timer. The worker takes the
 * next message, arms a 10-second timer, posts the message to the listener through the Handler, and
 * then waits on lock until advance is set. Each timer fire posts the message again and re-arms
 * itself under the same TAG, so cancelling that tag ends the repeats. setListener must be called
 * before any delivery happens; addMessage alone only queues the message.
 */
package com.dorbevan.carrobot.notification;

import android.os.Handler;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.aibase.common.AITimer;

import java.util.TimerTask;

/**
 * Hands queued push messages to the listener one at a time on the handler's thread. Each message
 * repeats every 10 s until pollNextMsg or stop lets the worker move on.
 */
public class PushMessageNotifier {
    /**
     * One tag for every timer, so cancelTimer(TAG) stops whichever repeat is active.
     */
    private static final String TAG = NotifierTimerTask.class.getName();
    public static volatile PushMessageNotifier instance;

    private Object lock = new Object();
    private PushMessageQueue messageQueue = new PushMessageQueue();
    private AITimer timer;
    private Handler handler;

    private boolean running;
    /**
     * Guarded by lock. The worker resets it after each dequeue, so a pollNextMsg that came while
     * it was waiting for a message does not skip the next one.
     */
    private boolean advance;

    PushMessageListener listener;

    public static PushMessageNotifier getInstance() {
        if (instance == null) {
            synchronized (PushMessageNotifier.class) {
                if (instance == null) {
                    instance = new PushMessageNotifier();
                }
            }
        }
        return instance;
    }

    public PushMessageNotifier() {
        timer = AITimer.getInstance();
        // Handler() binds to the looper of the constructing thread, so the first getInstance call
        // must run on a thread with a Looper, and listener callbacks run on that thread.
        handler = new Handler();
    }

    public void setListener(PushMessageListener listener) {
        this.listener = listener;
        // Also re-enables the loop after stop, so calling it again restarts delivery.
        running = true;
        // A Thread can be started just once, so a finished worker is replaced by a new thread.
        if (notifyThread.getState() == Thread.State.TERMINATED) {
            notifyThread = new Thread(notifyLoop);
        }
        if (!notifyThread.isAlive()) {
            notifyThread.start();
        }
    }

    public void addMessage(PushMessage msg) {
        AILog.d("PushMessageNotifier", "addMsg(), msg:" + msg);
        messageQueue.enqueue(msg);
    }

    public void pollNextMsg() {
        AILog.i("PushMessageNotifier", "pollNextMsg()");
        // The timer is cancelled before the worker wakes, so the previous message is not posted
        // again after the worker has moved on.
        timer.cancelTimer(TAG);
        synchronized (lock) {
            advance = true;
            lock.notify();
        }
    }

    public void stop() {
        // Cleared before the wake-up, so the loop ends instead of taking another message.
        running = false;
        timer.cancelTimer(TAG);
        synchronized (lock) {
            advance = true;
            lock.notify();
        }
    }

    private void scheduleNotify(PushMessage msg) {
        AILog.d("PushMessageNotifier", "delayNotifyMsg()");
        NotifierTimerTask task = new NotifierTimerTask();
        task.setMessage(msg);
        // The first repeat comes 10000 ms after the immediate post.
        timer.startTimer(task, TAG, 10000L);
    }

    private void postNotify(final PushMessage msg) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Reads listener when the post runs, so a listener swapped in between receives the
                // message.
                listener.onMessage(msg);
            }
        });
    }

    private class NotifierTimerTask extends TimerTask {
        private PushMessage message;

        public void setMessage(PushMessage message) {
            this.message = message;
        }

        @Override
        public void run() {
            AILog.i("PushMessageNotifier", "NotifierTimerTask, timer fire");
            postNotify(message);
            // Re-arming on every fire makes the message repeat every 10 s until the tag is
            // cancelled.
            scheduleNotify(message);
        }
    }

    private final Runnable notifyLoop = new Runnable() {
        @Override
        public void run() {
            while (running) {
                AILog.d("PushMessageNotifier", "run(), wait msg --->");
                // Blocks until a message is queued.
                PushMessage msg = messageQueue.dequeue();
                synchronized (lock) {
                    advance = false;
                }
                scheduleNotify(msg);
                postNotify(msg);

                try {
                    AILog.d("PushMessageNotifier", "run(), wait process <---");
                    // Waits without a timeout. Only pollNextMsg or stop lets the loop continue.
                    synchronized (lock) {
                        while (!advance) {
                            lock.wait();
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    };
    /**
     * Declared after notifyLoop because field initialisers run in textual order; if it came
     * earlier, the thread would get a null Runnable and do nothing.
     */
    private Thread notifyThread = new Thread(notifyLoop);

    public interface PushMessageListener {
        void onMessage(PushMessage msg);
    }
}
