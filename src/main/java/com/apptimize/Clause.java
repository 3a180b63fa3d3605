package com.apptimize;

import java.util.ArrayList;
import java.util.List;

class Clause {
    final List<Action> actions;
    final List<Callback> callbacks;

    Clause(List<Action> actions, List<Callback> callbacks) {
        this.actions = actions;
        this.callbacks = callbacks;
    }

    static List<Action> collectActions(List<Clause> clauses) {
        List<Action> result = new ArrayList<>();
        for (Clause clause : clauses) {
            result.addAll(clause.actions);
        }
        return result;
    }

    interface Callback {
        void setTimestamp(long timestamp);
    }
}
