package com.apptimize;

class ValueAction extends Action {
    private final Clause clause;

    ValueAction(Clause clause, RuleSource rules, RuleContext context) {
        this.clause = clause;
    }

    Clause getClause() {
        return clause;
    }
}
