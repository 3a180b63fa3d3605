package com.apptimize;

class ReportRunnable implements Runnable {
    final ExperimentManager experimentManager;

    ReportRunnable(ExperimentManager _experimentManager) {
        this.experimentManager = _experimentManager;
    }

    @Override
    public void run() {
        Constants.runSafely(ExperimentManager.TAG, new ExperimentsNotifier(this));
    }
}
