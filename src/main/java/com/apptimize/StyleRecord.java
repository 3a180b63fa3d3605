/*
 * Wraps a style object as a predicate whose matching is handed back to the ProjectSettings
 * visitor, which receives this record and decides the result.
 */
package com.apptimize;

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
}
