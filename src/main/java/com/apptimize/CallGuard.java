/*
 * Per-thread depth counter kept in a ThreadLocalHolder; acquire and release must be paired on the
 * same thread, or the depth that getCount reads drifts.
 */
package com.apptimize;

/**
 * Counts, per thread, how deep the current thread is inside hooked calls.
 */
final class CallGuard {
    private final ThreadLocalHolder state = new ThreadLocalHolder(this);

    void acquire() {
        state.get().count++;
    }

    void release() {
        state.get().count--;
    }

    int getCount() {
        return state.get().count;
    }
}
