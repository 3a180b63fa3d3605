package com.apptimize;

import java.util.List;

class StyleCollector extends ConfigVisitor {
    final ExperimentSet experimentSet;
    final List styles;

    StyleCollector(final ExperimentSet experimentSet, final List styles) {
        this.experimentSet = experimentSet;
        this.styles = styles;
    }

    @Override
    public boolean visitAction(final Action action) {
        action.collectStyles(styles);
        return true;
    }

    @Override
    public boolean visitStyleRecord(final StyleRecord style) {
        styles.add(style.getStyle());
        return true;
    }
}
