/*
 * Orders version strings using FilterRule.compareVersions, so sorting follows that method's rules.
 */
package com.apptimize;

import java.util.Comparator;

class VersionComparator implements Comparator<String> {
    @Override
    public int compare(String lhs, String rhs) {
        return FilterRule.compareVersions(lhs, rhs);
    }
}
