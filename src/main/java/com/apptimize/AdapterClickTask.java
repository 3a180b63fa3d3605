/*
 * Runnable that reconciles the ViewEntry's root children and only then asks its manager's reporter
 * for an update, so the request follows the rebuilt tree.
 */
package com.apptimize;

/**
 * An item click of a tracked AdapterView: its items may have changed, so its tree is bound again and reported.
 */
class AdapterClickTask implements Runnable {
    private final ViewEntry entry;

    AdapterClickTask(AdapterClickHandler handler, ViewEntry entry) {
        this.entry = entry;
    }

    @Override
    public void run() {
        entry.root.reconcileChildren();
        entry.manager.reporter.requestUpdate();
    }
}
