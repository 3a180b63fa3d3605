/*
 * Holds a single Runnable in a final field and does nothing else.
 */
package com.apptimize;

class TaskWrapper {
    final Runnable task;

    TaskWrapper(Runnable task) {
        this.task = task;
    }
}
