package com.apptimize;

class RefreshRunnable implements Runnable {
    final ExperimentManager manager;

    RefreshRunnable(ExperimentManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        for (DataListener listener : manager.dataListeners) {
            listener.onResultsChanged(manager.getCurrentSnapshot(), null);
        }
    }
}
