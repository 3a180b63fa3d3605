/*
 * ConfigVisitor that fills the caller's list with styles: actions add theirs through
 * collectStyles, each style record adds its style, and both matches return true.
 */
package com.apptimize;

import java.util.List;

class StyleCollector extends ConfigVisitor {
    final ActionFactory experimentSet;
    /**
     * The caller's raw List, filled in place rather than copied.
     */
    final List styles;

    StyleCollector(final ActionFactory experimentSet, final List styles) {
        this.experimentSet = experimentSet;
        this.styles = styles;
    }

    @Override
    public boolean matches(final Action action) {
        action.collectStyles(styles);
        return true;
    }

    @Override
    public boolean matches(final StyleRecord style) {
        styles.add(style.getStyle());
        return true;
    }
}
