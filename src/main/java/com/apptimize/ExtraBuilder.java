package com.apptimize;

class ExtraBuilder extends CountSetBuilder<ExtraBuilder> {
    static ExtraBuilder builder() {
        return new ExtraBuilder();
    }

    ExtraBuilder() {
    }

    @Override
    protected ExtraBuilder self() {
        return this;
    }
}
