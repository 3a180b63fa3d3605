package com.apptimize;

import java.util.Set;

public class LongSetMatcher extends ScopedStack<EventRecord, Boolean> {

    private final Set<Long> values;

    public LongSetMatcher(Set<Long> values) {
        super(EventRecord.class, false);
        this.values = values;

    }

    public boolean isMatched() {
        return peek();
    }

    public boolean hasValues() {
        return !values.isEmpty();
    }

    @Override
    protected Boolean evaluate(EventRecord l) {
        return values.contains(l.getTimestamp());
    }
}
