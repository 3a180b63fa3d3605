/*
 * Carries a style version and a style list. When run, it posts a StylesApplyTask wrapping itself
 * to the manager's tracker, so the apply step is queued rather than done inside run.
 */
package com.apptimize;

import java.util.List;

class StylesUpdateTask implements Runnable {
    final ViewTrackingManager manager;
    final Integer styleVersion;
    final List styles;

    StylesUpdateTask(ViewTrackingManager manager, Integer styleVersion, List styles) {
        this.manager = manager;
        this.styleVersion = styleVersion;
        this.styles = styles;
    }

    @Override
    public void run() {
        this.manager.tracker.post(new StylesApplyTask(this));
    }
}
