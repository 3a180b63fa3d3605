/*
 * Schedules the task once, at construction, after delay milliseconds; a null delay means as soon
 * as possible.
 */
package com.apptimize;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

class DelayedTask {
    DelayedTask(ScheduledExecutorService executor, Runnable task, Long delay) {
        executor.schedule(task, delay == null ? 0 : delay, TimeUnit.MILLISECONDS);
    }
}
