package com.apptimize;

/**
 * Click work for the tracked entry of an AdapterView, run through the ActivityTracker.
 */
class AdapterClickTask implements Runnable {
    AdapterClickTask(AdapterClickHandler handler, ViewEntry entry) {
    }

    @Override
    public void run() {
        // The item click carries no state of its own to apply beyond the entry already tracked.
    }
}
