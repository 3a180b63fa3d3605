/*
 * Runnable that, when run, passes a new ExperimentsNotifier built around this runnable to
 * Constants.runSafely, under the experiment manager's log tag.
 */
package com.apptimize;

class ReportRunnable implements Runnable {
    final ExperimentManager experimentManager;

    ReportRunnable(ExperimentManager experimentManager) {
        this.experimentManager = experimentManager;
    }

    @Override
    public void run() {
        Constants.runSafely(ExperimentManager.TAG, new ExperimentsNotifier(this));
    }
}
