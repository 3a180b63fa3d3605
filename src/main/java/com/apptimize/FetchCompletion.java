/*
 * Joins several fetches: each report decrements a shared counter, and the report that brings the
 * counter to zero runs the callback.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicInteger;

class FetchCompletion implements FetchListener {
    final AtomicInteger remaining;
    final Runnable callback;
    final RunMode runMode;
    private volatile boolean failed;

    FetchCompletion(CallbackDispatcher dispatcher, AtomicInteger remaining, Runnable callback, RunMode runMode) {
        this.remaining = remaining;
        this.callback = callback;
        this.runMode = runMode;
    }

    @Override
    public void onFetched(String uri, boolean success) {
        if (!success) {
            failed = true;
        }
        // Example: remaining starts at 3 and one fetch fails; the third report reaches zero, but
        // it runs the callback only under RUN_ON_ERROR, on that reporter's thread.
        if (remaining.decrementAndGet() == 0 && (!failed || runMode == RunMode.RUN_ON_ERROR)) {
            callback.run();
        }
    }
}
