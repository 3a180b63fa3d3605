package com.apptimize;

import java.util.Collections;
import java.util.List;

/**
 * A condition tested against ProjectSettings. Implementations inherit an empty child list and can
 * override getChildren to expose nested predicates.
 */
public interface Predicate {

    boolean matches(ProjectSettings projectSettings);

    default List<Predicate> getChildren() {
        return Collections.emptyList();
    }
}
