package com.apptimize;

class EligibilityChecker extends ScopedStack<SnapshotSource, Boolean> {

    private SessionChecker sessionChecker;
    private TimeRangeMatcher rangeChecker;
    private LongSetMatcher sampleChecker;

    public EligibilityChecker() {
        super(SnapshotSource.class, true);
    }

    @Override
    protected Boolean evaluate(SnapshotSource e) {
        if (sampleChecker.hasValues() && e instanceof EventRecord) {
            return sampleChecker.isMatched();
        }
        boolean result = peek();
        if (!sessionChecker.isEnabled()) result = false;
        if (e instanceof ExperimentConfig && !rangeChecker.peek()) result = false;
        if (sessionChecker.isForced()) result = true;
        if (sampleChecker.peek()) result = true;
        return result;
    }

    // Setters for the private fields, used from outside this class.
    static TimeRangeMatcher _access$1102(EligibilityChecker checker, TimeRangeMatcher rangeChecker) {
        checker.rangeChecker = rangeChecker;
        return rangeChecker;
    }

    static SessionChecker _access$1202(EligibilityChecker checker, SessionChecker sessionChecker) {
        checker.sessionChecker = sessionChecker;
        return sessionChecker;
    }

    static LongSetMatcher _access$1302(EligibilityChecker checker, LongSetMatcher sampleChecker) {
        checker.sampleChecker = sampleChecker;
        return sampleChecker;
    }

}
