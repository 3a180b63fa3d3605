package com.apptimize;

final class ActiveFlagLocal extends ThreadLocal<Boolean> {
    final ClientConfig owner;

    ActiveFlagLocal(ClientConfig owner) {
        this.owner = owner;
    }

    @Override
    protected Boolean initialValue() {
        return Boolean.FALSE;
    }
}
