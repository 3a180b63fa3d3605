package com.apptimize;

import java.util.List;

public interface Predicate {

    boolean matches(ProjectSettings projectSettings);
    List<Predicate> getChildren();
}
