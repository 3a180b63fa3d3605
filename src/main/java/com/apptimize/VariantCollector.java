package com.apptimize;

import java.util.List;

class VariantCollector extends ConfigVisitor {
    final ExperimentSet experimentSet;
    final List variants;

    VariantCollector(final ExperimentSet experimentSet, final List variants) {
        this.experimentSet = experimentSet;
        this.variants = variants;
    }

    @Override
    public boolean visitExperimentRecord(final ExperimentRecord variant) {
        variants.add(variant);
        return true;
    }

    @Override
    public boolean visitConfigVariantRecord(final ConfigVariantRecord configVariantRecord) {
        variants.add(configVariantRecord);
        return true;
    }
}
