package com.apptimize;

import java.util.Collections;
import java.util.List;

class ListHolder implements ExperimentBase {
    private final int version;
    private final List<NamedEntry> entries;

    ListHolder(int version, List<NamedEntry> entries) {
        this.version = version;
        this.entries = entries;
    }

    List<NamedEntry> getEntries() {
        return entries;
    }

    @Override
    public int getVersion() {
        return version;
    }

    @Override
    public List getItems() {
        return entries;
    }

    @Override
    public String getKey() {
        return null;
    }

    @Override
    public List<Clause> getClauses() {
        return Collections.emptyList();
    }
}
