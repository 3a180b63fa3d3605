/*
 * An action built on a clause that also acts as a snapshot source: active items come from the rule
 * source's full list and pending items from the rule context. Nothing is cached, so each call
 * reads the current lists.
 */
package com.apptimize;

import java.util.List;

class ValueAction extends Action implements SnapshotSource {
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

    @Override
    public List<FilterRule> getActiveItems() {
        return rules.getAllRules();
    }

    @Override
    public List<FilterRule> getPendingItems() {
        return context.getRules();
    }
}
