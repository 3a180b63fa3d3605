/*
 * ConfigVisitor that appends every ExperimentRecord and ConfigVariantRecord it visits, unchanged,
 * to the caller's list, so both kinds end up mixed in one raw List. Each match returns true, and
 * experimentSet is only stored.
 */
package com.apptimize;

import java.util.List;

class VariantCollector extends ConfigVisitor {
    final ActionFactory experimentSet;
    final List variants;

    VariantCollector(final ActionFactory experimentSet, final List variants) {
        this.experimentSet = experimentSet;
        this.variants = variants;
    }

    @Override
    public boolean matches(final ExperimentRecord variant) {
        variants.add(variant);
        return true;
    }

    @Override
    public boolean matches(final ConfigVariantRecord configVariantRecord) {
        variants.add(configVariantRecord);
        return true;
    }
}
