package com.apptimize;

class ResultsUpdateTask implements Runnable {
    final ExperimentManager source;
    final RefreshResult newResultsV3;

    ResultsUpdateTask(ExperimentManager source, RefreshResult newResultsV3) {
        this.source = source;
        this.newResultsV3 = newResultsV3;
    }

    @Override
    public void run() {
        new ListenerNotifyTask(this).run();
    }
}
