package com.apptimize;

class IntBuilder extends CountBuilder<IntBuilder> {
    private IntBuilder() {
    }

    @Override
    protected IntBuilder self() {
        return this;
    }

    IntBuilder(BuilderAccess access) {
        this();
    }
}
