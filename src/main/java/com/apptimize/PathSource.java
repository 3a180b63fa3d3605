/*
 * A value source that keeps the path as its name but yields the context's data snapshots.
 */
package com.apptimize;

class PathSource extends ValueSource {
    PathSource(String path) {
        super(FilterRule.strings[22], path);
    }

    @Override
    Object getValue(SyncContext context) {
        return context.getDataSnapshots();
    }
}
