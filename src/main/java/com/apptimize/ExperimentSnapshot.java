/*
 * Bundles one experiment's Container with its lookup maps, clause list and recipe ids into one
 * holder that is filled by a single constructor call and then read through getters.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;
import java.util.Set;

class ExperimentSnapshot {
    private final Container experiment;
    private final Map<String, Long> idsByName;
    private final Map<String, KeyedAction> actions;
    private final Map<String, KeyedAction> objectActions;
    private final List<Clause> clauses;
    private final Set<Long> recipeIds;

    /**
     * Stores the six references as given, with no copies, so each getter returns the caller's own
     * collection and any later change to it shows through this snapshot.
     */
    ExperimentSnapshot(Container experiment, Map<String, Long> idsByName, Map<String, KeyedAction> actions,
                       Map<String, KeyedAction> objectActions, List<Clause> clauses, Set<Long> recipeIds) {
        this.experiment = experiment;
        this.idsByName = idsByName;
        this.actions = actions;
        this.objectActions = objectActions;
        this.clauses = clauses;
        this.recipeIds = recipeIds;
    }

    Container getExperiment() {
        return experiment;
    }

    Map<String, Long> getIdsByName() {
        return idsByName;
    }

    Map<String, KeyedAction> getActions() {
        return actions;
    }

    Map<String, KeyedAction> getObjectActions() {
        return objectActions;
    }

    List<Clause> getClauses() {
        return clauses;
    }

    Set<Long> getRecipeIds() {
        return recipeIds;
    }
}
