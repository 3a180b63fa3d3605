/*
 * Drains the callbacks queued under one batch number in the image loader's shared callbacks
 * collection and runs them on the calling thread.
 */
package com.apptimize;

import java.util.List;

/**
 * Runs and drops the callbacks queued for one batch.
 */
class BatchRunnable implements Runnable {

    final ImageLoader imageLoader;
    final int batchNumber;

    BatchRunnable(ImageLoader imageLoader, final int batchNumber) {
        this.imageLoader = imageLoader;
        this.batchNumber = batchNumber;
    }

    @Override
    public void run() {
        // Taking the list out rather than only reading it means the loader no longer holds these
        // callbacks once they have run; a null result means nothing was queued for this batch.
        List<Runnable> callbacks = imageLoader.callbacks.remove(batchNumber);
        if (callbacks != null) {
            for (Runnable cb : callbacks) {
                cb.run();
                if (ImageLoader.debug) {
                    break;
                }
            }
        }
    }
}
