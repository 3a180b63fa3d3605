package com.apptimize;

import java.util.Collections;
import java.util.List;

class StyleRecord implements Predicate {
    private final Object style;

    StyleRecord(Object style) {
        this.style = style;
    }

    Object getStyle() {
        return style;
    }

    @Override
    public boolean matches(ProjectSettings visitor) {
        return visitor.matches(this);
    }

    @Override
    public List<Predicate> getChildren() {
        return Collections.emptyList();
    }
}
