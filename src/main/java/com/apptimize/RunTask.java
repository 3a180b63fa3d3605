/*
 * Captures a record and a first-run flag at construction and, when run, passes both to
 * manager.fireRunListener on the running thread.
 */
package com.apptimize;

class RunTask implements Runnable {
    final ExperimentManager manager;
    final ExperimentRecord record;
    final boolean firstTime;

    RunTask(ExperimentManager manager, ExperimentRecord record, boolean firstTime) {
        this.manager = manager;
        this.record = record;
        this.firstTime = firstTime;
    }

    @Override
    public void run() {
        manager.fireRunListener(record, firstTime);
    }
}
