package com.apptimize;

class ValueAction extends Action {
    private final Clause clause;
    private final RuleSource rules;
    private final RuleContext context;

    ValueAction(Clause clause, RuleSource rules, RuleContext context) {
        this.clause = clause;
        this.rules = rules;
        this.context = context;
    }

    Clause getClause() {
        return clause;
    }
}
