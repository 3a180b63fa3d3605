/*
 * A rule holder with active and pending rule lists, which RuleChecker reads for isEnabled and
 * isForced.
 */
package com.apptimize;

import java.util.List;

interface SnapshotSource {
    List<FilterRule> getActiveItems();

    List<FilterRule> getPendingItems();
}
