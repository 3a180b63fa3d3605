/*
 * Creates timers, delayed tasks and runnable tasks, reads the clock and submits work to executors,
 * all through overridable instance methods. Tasks made here use the shared TaskExecutors.executor,
 * while submit uses whatever executor it is given.
 */
package com.apptimize;

import java.util.Timer;
import java.util.concurrent.ExecutorService;

public class TaskFactory {
    public Timer newTimer() {
        return new Timer();
    }

    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    public DelayedTask newTask(Runnable task, Long delay) {
        return new DelayedTask(TaskExecutors.executor, task, delay);
    }

    public RunnableTask newRunnableTask(Runnable task) {
        return new RunnableTask(TaskExecutors.executor, task);
    }

    public void submit(ExecutorService executor, Runnable task) {
        // The Future returned by submit is discarded, so an exception thrown by the task is
        // captured in that Future and never reaches this method.
        executor.submit(task);
    }
}
