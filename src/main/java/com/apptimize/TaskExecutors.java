/*
 * One shared scheduled executor backed by a single daemon thread named after the class. Tasks run
 * one at a time, and the thread never keeps the JVM alive on its own.
 */
package com.apptimize;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

final class TaskExecutors {
    static final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, TaskExecutors.class.getSimpleName());
        thread.setDaemon(true);
        return thread;
    });

    private TaskExecutors() {
    }
}
