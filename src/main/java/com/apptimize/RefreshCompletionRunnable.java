/*
 * Finishes a refresh on the owning ExperimentManager, then runs the completion callback, so the
 * callback starts only after finishRefresh returns. A null callback would throw only after
 * finishRefresh has already taken effect.
 */
package com.apptimize;

class RefreshCompletionRunnable implements Runnable {

    final ExperimentManager owner;
    final boolean changed;
    final RefreshResult result;
    final Runnable completionCallback;

    RefreshCompletionRunnable(ExperimentManager owner, boolean changed, RefreshResult result, Runnable completionCallback) {
        this.owner = owner;
        this.changed = changed;
        this.result = result;
        this.completionCallback = completionCallback;
    }

    @Override
    public void run() {
        owner.finishRefresh(this.changed, this.result);
        this.completionCallback.run();
    }
}
