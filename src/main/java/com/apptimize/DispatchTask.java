/*
 * Holds the manager, builder and flush mode so that EventSyncManager.dispatch can run later on
 * whatever executor gets this Runnable.
 */
package com.apptimize;

class DispatchTask implements Runnable {
    final EventSyncManager manager;
    final AbstractBuilder builder;
    final FlushMode flushMode;

    DispatchTask(EventSyncManager manager, AbstractBuilder builder, FlushMode flushMode) {
        this.manager = manager;
        this.builder = builder;
        this.flushMode = flushMode;
    }

    public void run() {
        EventSyncManager.dispatch(manager, builder, flushMode);
    }
}
