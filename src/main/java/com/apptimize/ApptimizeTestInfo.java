/*
 * Read-only record of one test enrolment that keeps only the test name, the enrolled variant name
 * and whether the user participated.
 */
package com.apptimize;

import java.util.Date;

public class ApptimizeTestInfo {
    private final String testName;
    private final String variantName;
    private final boolean participated;

    /**
     * The ids and both dates are accepted but never stored, so no getter can hand them back.
     */
    ApptimizeTestInfo(String testName, Long testId, String variantName, Long variantId, Date testStartedDate,
                      Date enrolledDate, boolean participated) {
        this.testName = testName;
        this.variantName = variantName;
        this.participated = participated;
    }

    public String getTestName() {
        return testName;
    }

    public String getEnrolledVariantName() {
        return variantName;
    }

    public boolean userHasParticipated() {
        return participated;
    }
}
