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

        Boolean foreground = manager.foregroundMap.get(fragment);
        if (!manager.filterEnabled || foreground != null && foreground) {
            manager.pauseTrackingLegacy(manager.buildRootViewLegacy(fragment, root, pageAdapterPosition),
                    root);
            if (!ActivityTracker.interrupted) {
                return;
            }
        }
        manager.resumeTrackingLegacy(fragment, pageAdapterPosition);
        manager.pauseTrackingLegacy(null, root);
    }
}
