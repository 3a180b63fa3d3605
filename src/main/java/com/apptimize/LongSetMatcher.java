/*
 * Matches experiment records whose id is in a fixed set of longs.
 */
package com.apptimize;

import java.util.Set;

public class LongSetMatcher extends ScopedStack<ExperimentRecord, Boolean> {

    private final Set<Long> values;

    public LongSetMatcher(Set<Long> values) {
        super(ExperimentRecord.class, false);
        this.values = values;

    }

    /**
     * Reports the top of the stack, not a fresh lookup; hasValues tells whether the set is
     * non-empty.
     */
    public boolean isMatched() {
        return peek();
    }

    public boolean hasValues() {
        return !values.isEmpty();
    }

    @Override
    protected Boolean evaluate(ExperimentRecord l) {
        return values.contains(l.getId());
    }
}
