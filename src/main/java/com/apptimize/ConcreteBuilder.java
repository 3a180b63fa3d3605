package com.apptimize;

public class ConcreteBuilder extends BuilderBase<ConcreteBuilder> {
    @Override
    public ConcreteBuilder self() {
        return this;
    }
}
