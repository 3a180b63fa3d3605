/*
 * Answers whether the current eligibility scope is enabled and whether it is forced.
 */
package com.apptimize;

interface SessionChecker {
    boolean isEnabled();

    boolean isForced();
}
