package com.apptimize;

class SafeRunnable implements Runnable {
    final TaskExecutor owner;
    final Runnable task;

    SafeRunnable(TaskExecutor owner, Runnable task) {
        this.owner = owner;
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
