package com.apptimize;

class StringMapBuilderImpl extends StringMapBuilder<StringMapBuilderImpl> {
    private StringMapBuilderImpl() {
    }

    @Override
    protected StringMapBuilderImpl self() {
        return this;
    }
}
