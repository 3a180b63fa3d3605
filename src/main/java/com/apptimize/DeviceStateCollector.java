/*
 * Fills the token of a given state from a value produced by a ClipboardWorker thread, blocking
 * until that thread ends.
 */
package com.apptimize;

import android.content.Context;

import java.util.concurrent.atomic.AtomicReference;

final class DeviceStateCollector {
    private DeviceStateCollector() {
    }

    static ClientConfigState collect(Context context, ClientConfigState state) {
        AtomicReference<Object> clip = new AtomicReference<>();
        ClipboardWorker worker = new ClipboardWorker(context, clip);
        worker.start();
        try {
            // An interrupt ends the wait early and restores the interrupt flag; whatever value is
            // already set is then used.
            worker.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (clip.get() != null) {
            // The state is changed in place and also returned; with no value the old token stays.
            state.token = clip.get().toString();
        }
        return state;
    }
}
