package com.apptimize;

public class DefaultBuilder extends BaseBuilder<DefaultBuilder> {

    @Override
    public DefaultBuilder self() {
        return this;
    }
}
