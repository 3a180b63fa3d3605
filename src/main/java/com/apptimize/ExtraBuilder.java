package com.apptimize;

class ExtraBuilder extends CountSetBuilder<ExtraBuilder> {
    private ExtraBuilder() {
    }

    @Override
    protected ExtraBuilder self() {
        return this;
    }

    ExtraBuilder(BuilderAccess access) {
        this();
    }
}
