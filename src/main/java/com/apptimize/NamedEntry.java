/*
 * An immutable entry that ties a name, also used as its key, to a condition and experiment
 * details; ListHolder subclasses return lists of these.
 */
package com.apptimize;

class NamedEntry {
    final String name;
    final Condition condition;
    final ExperimentDetails metadata;

    NamedEntry(String name, Condition condition, ExperimentDetails metadata) {
        this.name = name;
        this.condition = condition;
        this.metadata = metadata;
    }

    String getKey() {
        return name;
    }

    Condition getCondition() {
        return condition;
    }
}
