/*
 * Holds a manager and a result, which RefreshRunnable leaves null, and on run() runs a
 * ListenerNotifyTask for itself on the same thread.
 */
package com.apptimize;

class ResultsUpdateTask implements Runnable {
    final ExperimentManager manager;
    final RefreshResult result;

    ResultsUpdateTask(ExperimentManager manager, RefreshResult result) {
        this.manager = manager;
        this.result = result;
    }

    @Override
    public void run() {
        new ListenerNotifyTask(this).run();
    }
}
