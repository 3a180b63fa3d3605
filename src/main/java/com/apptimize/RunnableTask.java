/*
 * Coalesces delayed requests: schedule hands a MarkDoneRunnable to the executor only when no
 * earlier request is still pending, with done, guarded by lock, marking that state.
 */
package com.apptimize;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

class RunnableTask {
    final Object lock = new Object();
    boolean done = true;
    final Runnable callback;
    private final ScheduledExecutorService executor;

    RunnableTask(ScheduledExecutorService executor, Runnable callback) {
        this.executor = executor;
        this.callback = callback;
    }

    /**
     * Requests made while done is false are dropped. Example: schedule(500) then schedule(100) ten
     * milliseconds later gives one run, 500 ms after the first call; done stays false until
     * something sets it back to true.
     */
    void schedule(long delay) {
        synchronized (lock) {
            if (!done) {
                return;
            }
            done = false;
        }
        // Scheduled outside the lock so the executor call never holds it.
        executor.schedule(new MarkDoneRunnable(this), delay, TimeUnit.MILLISECONDS);
    }
}
