/*
 * Per-thread Boolean flag that reads FALSE on any thread that has not set it.
 */
package com.apptimize;

final class ActiveFlagLocal extends ThreadLocal<Boolean> {
    ActiveFlagLocal(ClientConfig owner) {
    }

    @Override
    protected Boolean initialValue() {
        return Boolean.FALSE;
    }
}
