/*
 * Per-thread GuardState: the first get on each thread creates a fresh GuardState, so no two
 * threads share one.
 */
package com.apptimize;

class ThreadLocalHolder extends ThreadLocal<GuardState> {
    final CallGuard guard;

    ThreadLocalHolder(CallGuard guard) {
        this.guard = guard;
    }

    @Override
    public GuardState initialValue() {
        return new GuardState();
    }
}
