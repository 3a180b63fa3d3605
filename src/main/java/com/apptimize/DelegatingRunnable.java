/*
 * Adapts an ExecutorWrapper to Runnable, so that its stored runnable runs through the wrapper's
 * tracker.
 */
package com.apptimize;

class DelegatingRunnable implements Runnable {
    final ExecutorWrapper wrapper;

    DelegatingRunnable(final ExecutorWrapper wrapper) {
        this.wrapper = wrapper;
    }

    @Override
    public void run() {
        wrapper.tracker.runWithOwner(wrapper.runnable);
    }
}
