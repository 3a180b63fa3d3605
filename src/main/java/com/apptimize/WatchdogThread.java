/*
 * A daemon loop posts a task to the main looper each period and, if the main thread hasn't run it
 * by the time the sleep ends, logs a thread dump remotely.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicBoolean;

final class WatchdogThread extends Thread {
    private final long periodMs;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    WatchdogThread(long periodMs) {
        this.periodMs = periodMs;
        setDaemon(true);
    }

    @Override
    public void run() {
        while (!isInterrupted()) {
            // A fresh flag each round means a late answer to an earlier post never counts for this
            // one.
            final AtomicBoolean answered = new AtomicBoolean(false);
            mainHandler.post(() -> answered.set(true));
            try {
                Thread.sleep(periodMs);
            } catch (InterruptedException e) {
                return;
            }
            if (!answered.get()) {
                Logger.warningTaggedRemoteOnly(WatchdogMonitor.tag, WatchdogMonitor.dumpThreads(this));
            }
        }
    }
}
