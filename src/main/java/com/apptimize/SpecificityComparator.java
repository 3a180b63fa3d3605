/*
 * Orders match candidates in ascending order of the integer each one maps to in the supplied map,
 * so a lower specificity sorts first.
 */
package com.apptimize;

import java.util.Comparator;
import java.util.Map;

class SpecificityComparator implements Comparator<MatchCandidate> {
    final NodeState owner;
    final Map<MatchCandidate, Integer> matchSpecificities;

    SpecificityComparator(NodeState store, Map<MatchCandidate, Integer> map) {
        owner = store;
        matchSpecificities = map;
    }

    @Override
    public int compare(MatchCandidate firstItem, MatchCandidate secondItem) {
        // A candidate missing from the map yields null here, and the compareTo call then throws
        // NullPointerException.
        return matchSpecificities.get(firstItem).compareTo(
                matchSpecificities.get(secondItem));
    }
}
