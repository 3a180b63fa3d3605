package com.apptimize;

import java.util.Comparator;
import java.util.Map;

class SpecificityComparator implements Comparator<MatchCandidate> {
    final ConfigStore2 owner;
    final Map matchSpecificities;

    SpecificityComparator(ConfigStore2 store, Map map) {
        owner = store;
        matchSpecificities = map;
    }

    @Override
    public int compare(MatchCandidate firstItem, MatchCandidate secondItem) {
        return ((Integer) matchSpecificities.get(firstItem)).compareTo(
                (Integer) matchSpecificities.get(secondItem));
    }
}
