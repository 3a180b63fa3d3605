/*
 * Runnable that, when run, runs the task held by its wrapper, reading the wrapper's task field at
 * that moment rather than at construction.
 */
package com.apptimize;

class TaskForwarder implements Runnable {

    final TaskWrapper taskWrapper;

    TaskForwarder(TaskWrapper taskWrapper) {
        this.taskWrapper = taskWrapper;
    }

    @Override
    public void run() {
        taskWrapper.task.run();
    }
}
