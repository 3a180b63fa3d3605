/*
 * Submits each task to the wrapped ExecutorService inside a SafeRunnable, which is also given this
 * executor.
 */
package com.apptimize;

import java.util.concurrent.ExecutorService;

public class TaskExecutor {
    static final String TAG = TaskExecutor.class.getSimpleName();
    private final ExecutorService executor;

    public TaskExecutor(ExecutorService executor) {
        this.executor = executor;
    }

    public void execute(Runnable runnable) {
        SafeRunnable safeRunnable = new SafeRunnable(this, runnable);
        executor.submit(safeRunnable);
    }

}
