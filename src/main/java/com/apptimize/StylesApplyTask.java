/*
 * When run, reaches through the update task to its manager's reporter and asks for a new update;
 * the task holds no other state.
 */
package com.apptimize;

// new styles change what the dashboard sees: ask for a fresh view-tree report
class StylesApplyTask implements Runnable {
    private final StylesUpdateTask task;

    StylesApplyTask(StylesUpdateTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.manager.reporter.requestUpdate();
    }
}
