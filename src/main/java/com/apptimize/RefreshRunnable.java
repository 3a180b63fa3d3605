/*
 * Runs a ResultsUpdateTask without a result, synchronously on whatever thread calls run().
 */
package com.apptimize;

class RefreshRunnable implements Runnable {
    final ExperimentManager manager;

    RefreshRunnable(ExperimentManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        new ResultsUpdateTask(manager, null).run();
    }
}
