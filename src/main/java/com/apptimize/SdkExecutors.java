/*
 * Holds four independent single-thread executors; each runs its tasks one at a time in submission
 * order, and tasks on different executors may run concurrently.
 */
package com.apptimize;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class SdkExecutors {
    static final ThreadPoolExecutor DEFAULT = single();
    static final ExecutorService TASKS = single();
    static final ExecutorService background = single();
    static final ExecutorService callbacks = single();

    private SdkExecutors() {
    }

    private static ThreadPoolExecutor single() {
        // The queue is unbounded, so submissions are never refused for lack of room; the thread
        // starts with the first task, is a daemon so it never keeps the process alive, and is
        // named after this class.
        return new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), task -> {
            Thread thread = new Thread(task, SdkExecutors.class.getSimpleName());
            thread.setDaemon(true);
            return thread;
        });
    }
}
