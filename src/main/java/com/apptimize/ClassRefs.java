/*
 * Identity Converter for one class: both conversions return their argument as is, and both class
 * getters report the class given to of.
 */
package com.apptimize;

// converters that pass a value of one class through unchanged
public class ClassRefs<T> implements Converter<T, T> {
    private final Class<T> valueClass;

    private ClassRefs(Class<T> valueClass) {
        this.valueClass = valueClass;
    }

    /**
     * Each call builds a new instance; none are cached or shared.
     */
    public static <T> ClassRefs<T> of(Class<T> valueClass) {
        return new ClassRefs<>(valueClass);
    }

    @Override
    public T toSource(T value) {
        return value;
    }

    @Override
    public T toTarget(T value) {
        return value;
    }

    @Override
    public Class<T> getSourceClass() {
        return valueClass;
    }

    @Override
    public Class<T> getTargetClass() {
        return valueClass;
    }
}
