/*
 * Wraps an unbounded LinkedBlockingQueue, so enqueue never waits and dequeue blocks until a
 * message arrives.
 */
package com.dorbevan.carrobot.notification;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class PushMessageQueue {
    private BlockingQueue<PushMessage> queue;

    public PushMessageQueue() {
        queue = new LinkedBlockingQueue<PushMessage>();
    }

    public void enqueue(PushMessage msg) {
        queue.add(msg);
    }

    public PushMessage dequeue() {
        PushMessage result = null;
        try {
            result = queue.take();
        } catch (InterruptedException e) {
            // An interrupted wait returns null instead of passing the exception on.
            e.printStackTrace();
        }
        return result;
    }
}
