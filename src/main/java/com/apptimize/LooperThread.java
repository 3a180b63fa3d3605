/*
 * A HandlerThread named after its class, and create builds and starts one so that callers get a
 * running thread whose looper they can fetch.
 */
package com.apptimize;

import android.os.HandlerThread;

class LooperThread extends HandlerThread {
    private LooperThread() {
        super(LooperThread.class.getSimpleName());
    }

    static LooperThread create() {
        LooperThread thread = new LooperThread();
        thread.start();
        return thread;
    }
}
