package com.apptimize;

/**
 * Fluent builder base whose build() wraps the builder itself in a BaseResult.
 */
public abstract class BuilderBase<T extends BuilderBase<T>> extends AbstractBuilder<T, BaseResult> {
    @Override
    public BaseResult build() {
        return new BaseResult(this);
    }
}
