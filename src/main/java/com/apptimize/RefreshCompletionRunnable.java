package com.apptimize;

class RefreshCompletionRunnable implements Runnable {

    final ExperimentManager owner;
    final boolean needAttributesUpdateEntry;
    final RefreshResult resultsV3;
    final Runnable completionCallback;

    RefreshCompletionRunnable(ExperimentManager owner, boolean needAttributesUpdateEntry, RefreshResult resultsV3, Runnable completionCallback) {
        this.owner = owner;
        this.needAttributesUpdateEntry = needAttributesUpdateEntry;
        this.resultsV3 = resultsV3;
        this.completionCallback = completionCallback;
    }

    @Override
    public void run() {
        owner.finishRefresh(this.needAttributesUpdateEntry, this.resultsV3);
        this.completionCallback.run();
    }
}
