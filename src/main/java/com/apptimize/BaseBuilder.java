/*
 * Builder base whose build() wraps the builder itself in a BaseFlags and adds no fields of its
 * own.
 */
package com.apptimize;

public abstract class BaseBuilder<T extends BaseBuilder<T>> extends AbstractBuilder<T, BaseFlags> {
    @Override
    public BaseFlags build() {
        return new BaseFlags(this);
    }
}
