/*
 * Times itself: complete logs the milliseconds since construction on the monotonic
 * elapsed-realtime clock, and each further call logs the total again.
 */
package com.apptimize;

import android.os.SystemClock;

final class DefaultProvider implements Provider {
    private static final String TAG = DefaultProvider.class.getSimpleName();
    private final long started = SystemClock.elapsedRealtime();

    @Override
    public void complete() {
        Logger.debugTagged(TAG, (SystemClock.elapsedRealtime() - started) + " ms");
    }
}
