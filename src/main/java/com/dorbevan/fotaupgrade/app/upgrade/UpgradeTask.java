/*
 * Base for upgrade workers run on a thread. run() repeats step() until it returns zero or less or
 * until stop() is called. Subclasses supply step and transfer, and they share the progress
 * counters and a one-permit semaphore.
 */
package com.dorbevan.fotaupgrade.app.upgrade;

import com.dorbevan.fotaupgrade.app.UpgradeListener;
import com.dorbevan.fotaupgrade.app.UpgradeRemoteFile;

import java.util.concurrent.Semaphore;

public abstract class UpgradeTask implements Runnable{

    protected String path;
    protected UpgradeListener listener;
    protected volatile boolean stopped = false;
    protected long startTime = System.currentTimeMillis();
    protected long downloaded = 0;
    protected long totalBytes = 0;
    protected long lastReport = 0;
    protected volatile boolean busy = false;
    protected Semaphore lock = new Semaphore(1);

    protected boolean isLockFair() {
        return lock.isFair();
    }

    @Override
    public void run() {
        startTime = System.currentTimeMillis();

        while (!stopped && step() > 0);

    }

    protected abstract void transfer(UpgradeRemoteFile file);

    protected abstract int step();

    public UpgradeTask() {

    }

    /**
     * The flag is volatile and is read only between steps, so a step already in progress finishes
     * before the loop ends.
     */
    public void stop(){
        stopped = true;
    }

    protected void markIdle() {
        busy = false;
    }

    protected void markBusy() {
        busy = true;
    }
}
