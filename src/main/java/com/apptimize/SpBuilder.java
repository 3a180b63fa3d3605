package com.apptimize;

class SpBuilder extends ListBuilder<SpBuilder> {
    static SpBuilder builder() {
        return new SpBuilder();
    }

    SpBuilder() {
    }

    @Override
    protected SpBuilder self() {
        return this;
    }
}
