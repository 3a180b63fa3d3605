/*
 * Orders threads by name, and by id when names are equal, so two threads compare equal only when
 * both their name and id match.
 */
package com.apptimize;

import java.util.Comparator;

final class ThreadComparator implements Comparator<Thread> {
    @Override
    public int compare(Thread a, Thread b) {
        int byName = a.getName().compareTo(b.getName());
        return byName != 0 ? byName : Long.compare(a.getId(), b.getId());
    }
}
