/*
 * A read-only view of an experiment set: its version, key, items and clauses.
 */
package com.apptimize;

import java.util.List;

interface ExperimentBase {
    int getVersion();

    List getItems();

    String getKey();

    List<Clause> getClauses();
}
