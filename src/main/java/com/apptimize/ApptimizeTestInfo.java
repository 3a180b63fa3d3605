package com.apptimize;

import java.util.Date;

public class ApptimizeTestInfo {
    private final String testName;
    private final Long testId;
    private final String variantName;
    private final Long variantId;
    private final Date testStartedDate;
    private final Date enrolledDate;
    private final boolean participated;

    ApptimizeTestInfo(String testName, Long testId, String variantName, Long variantId, Date testStartedDate,
                      Date enrolledDate, boolean participated) {
        this.testName = testName;
        this.testId = testId;
        this.variantName = variantName;
        this.variantId = variantId;
        this.testStartedDate = testStartedDate;
        this.enrolledDate = enrolledDate;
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
