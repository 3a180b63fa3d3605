package com.apptimize;

/**
 * Click work for the tracked entry of an AdapterView, run through the ActivityTracker.
 */
class AdapterClickTask implements Runnable {
    final AdapterClickHandler handler;
    final ViewEntry entry;

    AdapterClickTask(AdapterClickHandler handler, ViewEntry entry) {
        this.handler = handler;
        this.entry = entry;
    }

    @Override
    public void run() {
        // The item click carries no state of its own to apply beyond the entry already tracked.
    }
}
