/*
 * Blocks the running thread until the manager's ready latch is released; an interruption ends the
 * wait early.
 */
package com.apptimize;

class StartTask implements Runnable {
    final EventSyncManager manager;

    StartTask(EventSyncManager manager) {
        this.manager = manager;
    }

    public void run() {
        try {
            manager.readyLatch.await();
        } catch (InterruptedException e) {
            // The flag is set again so that code further up the thread can still see the
            // interruption that await cleared.
            Thread.currentThread().interrupt();
        }
    }
}
