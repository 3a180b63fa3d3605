package com.apptimize;

class SetRequestBuilder extends IdSetBuilder<SetRequestBuilder> {
    private SetRequestBuilder() {
    }

    @Override
    protected SetRequestBuilder self() {
        return this;
    }
}
