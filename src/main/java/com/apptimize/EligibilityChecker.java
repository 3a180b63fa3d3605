/*
 * Decides the eligibility of a SnapshotSource from three helper matchers. All three must be
 * installed through the static setters before evaluate runs, because evaluate dereferences each of
 * them.
 */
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
        // When sample values exist and the source is an ExperimentRecord, the sample match alone
        // decides.
        if (sampleChecker.hasValues() && e instanceof ExperimentRecord) {
            return sampleChecker.isMatched();
        }
        // Starts from the top of the stack, then lets later checks override earlier ones: a
        // disabled session or a failed range check gives false, and a forced session or a sample
        // match gives true.
        boolean result = peek();
        if (!sessionChecker.isEnabled()) result = false;
        if (e instanceof ExperimentConfig && !rangeChecker.peek()) result = false;
        if (sessionChecker.isForced()) result = true;
        if (sampleChecker.peek()) result = true;
        return result;
    }

    // Setters for the private fields, used from outside this class.
    static TimeRangeMatcher setRangeChecker(EligibilityChecker checker, TimeRangeMatcher rangeChecker) {
        checker.rangeChecker = rangeChecker;
        return rangeChecker;
    }

    /**
     * Each setter returns the value it stored, so a call can be used as an expression.
     */
    static SessionChecker setSessionChecker(EligibilityChecker checker, SessionChecker sessionChecker) {
        checker.sessionChecker = sessionChecker;
        return sessionChecker;
    }

    static LongSetMatcher setSampleChecker(EligibilityChecker checker, LongSetMatcher sampleChecker) {
        checker.sampleChecker = sampleChecker;
        return sampleChecker;
    }

}
