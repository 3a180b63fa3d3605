/*
 * An immutable holder with no equals or hashCode, so two descriptors with equal values are still
 * different objects; index is boxed and can be null.
 */
package com.apptimize;

/** One step of a view's selector path: the view class, its index among its siblings and its name. */
final class EntityDescriptor {
    final Class<?> entityClass;
    final Integer index;
    final String name;

    EntityDescriptor(Class<?> entityClass, Integer index, String name) {
        this.entityClass = entityClass;
        this.index = index;
        this.name = name;
    }
}
