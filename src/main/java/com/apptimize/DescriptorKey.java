/*
 * A value key of class, name and optional index, fit for use in hash maps and sets.
 */
package com.apptimize;

import java.util.Objects;

final class DescriptorKey {
    private final Class<?> entityClass;
    private final String name;
    private final Integer index;

    DescriptorKey(Class<?> entityClass, String name, Integer index) {
        this.entityClass = entityClass;
        this.name = name;
        this.index = index;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof DescriptorKey)) {
            return false;
        }
        DescriptorKey key = (DescriptorKey) other;
        // Classes compare by identity and index through Objects.equals, so a null index matches
        // only null; this key's name must be non-null or equals throws.
        return entityClass == key.entityClass && name.equals(key.name) && Objects.equals(index, key.index);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal keys share a hash.
        return Objects.hash(entityClass, name, index);
    }
}
