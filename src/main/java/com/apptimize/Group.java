/*
 * A predicate over a list of clauses that hands itself to the visitor, which decides the match
 * from clauseSet; the list is kept as given, not copied.
 */
package com.apptimize;

import java.util.List;

class Group implements Predicate {
    final ClauseSet clauseSet;

    Group(List<Clause> clauses) {
        this.clauseSet = new ClauseSet(clauses);
    }

    @Override
    public boolean matches(ProjectSettings visitor) {
        return visitor.matches(this);
    }

    static class ClauseSet {
        final List<Clause> clauses;

        ClauseSet(List<Clause> clauses) {
            this.clauses = clauses;
        }
    }
}
