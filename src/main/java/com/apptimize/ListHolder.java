/*
 * An experiment base whose subclasses supply their entries as a list of named conditions.
 */
package com.apptimize;

import java.util.List;

abstract class ListHolder implements ExperimentBase {
    abstract List<NamedEntry> getEntries();
}
