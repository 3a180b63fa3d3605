package com.apptimize;

class SetRequestBuilder extends IdSetBuilder<SetRequestBuilder> {
    static SetRequestBuilder builder() {
        return new SetRequestBuilder();
    }

    SetRequestBuilder() {
    }

    @Override
    protected SetRequestBuilder self() {
        return this;
    }
}
