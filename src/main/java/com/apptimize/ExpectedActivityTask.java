/*
 * Runnable that asks the owner's tracker to verify owner.expectedActivity, reading that field when
 * it runs.
 */
package com.apptimize;

class ExpectedActivityTask implements Runnable {
    final ExpectedActivityWatcher owner;

    ExpectedActivityTask(ExpectedActivityWatcher owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.tracker.verifyActivity(owner.expectedActivity);
    }
}
