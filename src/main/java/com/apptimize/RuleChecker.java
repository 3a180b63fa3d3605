/*
 * Walked as a scoped stack over rule holders, it answers isEnabled and isForced from the rule
 * lists of the innermost holder, evaluating each FilterRule against the SyncContext given at
 * construction.
 */
package com.apptimize;

import java.util.List;

// The session checker of an eligibility walk: it holds the innermost rule holder and judges its rules in the
// refresh's context.
class RuleChecker extends ScopedStack<SnapshotSource, SnapshotSource> implements SessionChecker {
    private final SyncContext context;

    RuleChecker(SyncContext context) {
        // Rule holders are the scoped type; the initial value is null, so both checks may only be
        // asked while inside a holder, since peek() is dereferenced.
        super(SnapshotSource.class, null);
        this.context = context;
    }

    @Override
    protected SnapshotSource evaluate(SnapshotSource node) {
        // The holder itself is the scope value, so peek() returns the nearest enclosing holder.
        return node;
    }

    // every rule of the node holds
    @Override
    public boolean isEnabled() {
        return allHold(peek().getActiveItems());
    }

    // the node has rules that force it in, and they all hold
    @Override
    public boolean isForced() {
        return !peek().getPendingItems().isEmpty() && allHold(peek().getPendingItems());
    }

    private boolean allHold(List<FilterRule> rules) {
        for (FilterRule rule : rules) {
            // Only Boolean.TRUE counts: false, null or any non-Boolean result fails the list, and
            // an empty list holds.
            if (!Boolean.TRUE.equals(rule.evaluate(context)))
                return false;
        }
        return true;
    }
}
