/*
 * Gates and runs background work. isEnabled is false only when a client exists and that client is
 * remote. execute runs tasks inline while holding this object's lock. start hands the current
 * callback's onAvailable to the SDK task executor.
 */
package com.apptimize;

import android.os.Looper;

public class TaskLogger {
    private static final String TAG = TaskLogger.class.getSimpleName();
    private SocketCallback callback;

    /** Off in a process that does not host the SDK's service: the one that does keeps the store and uploads. */
    public boolean isEnabled() {
        SyncCoordinator client = Apptimize.getClient();
        return client == null || !client.isRemote();
    }

    /**
     * Runs the task on the calling thread while holding the lock, so tasks from different threads
     * never overlap with each other, or with setCallback and stop.
     */
    public synchronized void execute(Runnable task) {
        task.run();
    }

    public void check() {
        // Throws only when strict thread checks are on and the caller is running on the main
        // looper.
        if (Config.strictThreadChecks && Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException(TAG);
        }
    }

    public synchronized void flush() {
    }

    public synchronized void setCallback(SocketCallback callback) {
        this.callback = callback;
    }

    public void start() {
        SdkExecutors.TASKS.execute(() -> {
            // The callback is read under the lock but called outside it, so onAvailable runs
            // without holding this object's lock; a stop that lands first leaves nothing to call.
            SocketCallback current;
            synchronized (this) {
                current = callback;
            }
            if (current != null) {
                current.onAvailable();
            }
        });
    }

    public synchronized void stop() {
        callback = null;
    }
}
