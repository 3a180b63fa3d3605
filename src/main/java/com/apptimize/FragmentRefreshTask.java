/*
 * Registers a fragment with the manager's object caches, then either sets a fresh view entry for
 * its root view or marks the fragment not enabled and clears that entry.
 */
package com.apptimize;

import android.view.View;

class FragmentRefreshTask implements Runnable {
    final ViewTrackingManager manager;
    final Object fragment;
    final View root;
    final Integer pageAdapterPosition;

    FragmentRefreshTask(final ViewTrackingManager manager,
                        final Object fragment,
                        final View root,
                        final Integer pageAdapterPosition) {
        this.manager = manager;
        this.fragment = fragment;
        this.root = root;
        this.pageAdapterPosition = pageAdapterPosition;
    }

    @Override
    public void run() {
        manager.objectCaches.register(fragment);

        Boolean enabled = manager.explicitlyEnabled.get(fragment);
        // A missing map value counts as not enabled; with filterEnabled false every fragment takes
        // this branch.
        if (!manager.filterEnabled || enabled != null && enabled) {
            manager.setViewEntry(manager.newViewEntry(fragment, root, pageAdapterPosition),
                    root);
            // Even after the entry is set, an interruption falls through and replaces it with
            // null.
            if (!ActivityTracker.interrupted) {
                return;
            }
        }
        manager.markNotEnabled(fragment, pageAdapterPosition);
        manager.setViewEntry(null, root);
    }
}
