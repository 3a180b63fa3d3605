/*
 * A variant's change rule: selector steps matched against a view path, the actions applied to the
 * views it picks, and callbacks. The constructor installs one callback that stores the long passed
 * to setTimestamp as variantId, so the id is set only after some caller runs the callbacks.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

// one visual change of a variant: the actions it applies to the views its selector picks
class Clause implements MatchCandidate {
    final List<ViewSelector> selector;
    final List<Action> actions;
    final List<Callback> callbacks = new ArrayList<>();
    /**
     * Null until that callback is invoked.
     */
    Long variantId;

    // the selector's steps are matched against the end of a view's path: the view itself last, its parents before it
    Clause(List<ViewSelector> selector, List<Action> actions) {
        this.selector = selector;
        this.actions = actions;
        callbacks.add(id -> variantId = id);
    }

    /**
     * Flattens the actions in clause order and keeps duplicates.
     */
    static List<Action> collectActions(List<Clause> clauses) {
        List<Action> result = new ArrayList<>();
        for (Clause clause : clauses) {
            result.addAll(clause.actions);
        }
        return result;
    }

    // whether the selector picks the view at the end of the path; a longer selector is more specific
    boolean matches(List<ViewSelector> path) {
        // Example: a path of 4 views and a 2-step selector give offset 2, so steps 0 and 1 are
        // checked against path entries 2 and 3.
        int offset = path.size() - selector.size();
        for (int i = 0; offset >= 0 && i < selector.size(); i++) {
            if (!selector.get(i).matches(path.get(offset + i))) {
                return false;
            }
        }
        // A selector longer than the path makes offset negative, so the loop is skipped and the
        // result is false; an empty selector matches any path.
        return offset >= 0;
    }

    interface Callback {
        void setTimestamp(long timestamp);
    }
}
