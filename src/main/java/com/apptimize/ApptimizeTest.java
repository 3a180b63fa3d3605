/*
 * Abstract base that callers extend to supply the code run for a test's baseline.
 */
package com.apptimize;

public abstract class ApptimizeTest {
    public abstract void baseline();
}
