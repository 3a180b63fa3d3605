/*
 * Runs a task and logs any Throwable, including Errors, under TaskExecutor.TAG, so nothing ever
 * escapes run(); the owner argument is not kept.
 */
package com.apptimize;

class SafeRunnable implements Runnable {
    final Runnable task;

    SafeRunnable(TaskExecutor owner, Runnable task) {
        this.task = task;
    }

    public void run() {
        try {
            task.run();
        } catch (Throwable t) {
            Logger.error(TaskExecutor.TAG, "", t);
        }
    }
}
