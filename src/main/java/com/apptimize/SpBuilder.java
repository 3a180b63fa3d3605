package com.apptimize;

class SpBuilder extends ListBuilder<SpBuilder> {
    private SpBuilder() {
    }

    @Override
    protected SpBuilder self() {
        return this;
    }

    SpBuilder(BuilderAccess access) {
        this();
    }
}
