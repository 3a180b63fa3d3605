/*
 * Supplies a DatabaseHelper for the given context and database type. The helper is created on the
 * first getDatabase call, and that same instance is returned afterwards.
 */
package com.apptimize;

import android.content.Context;

import java.util.concurrent.ThreadPoolExecutor;

final class LazyDbProvider implements ExperimentSource {
    final Context context;
    final DbType dbType;
    final ThreadPoolExecutor threadPoolExecutor;
    /**
     * Null until the first getDatabase call creates it.
     */
    private DatabaseHelper database;

    LazyDbProvider(Context context, DbType dbType, ThreadPoolExecutor threadPoolExecutor) {
        this.context = context;
        this.dbType = dbType;
        this.threadPoolExecutor = threadPoolExecutor;
    }

    @Override
    public DatabaseHelper getDatabase() {
        if (this.database == null) {
            this.database = new DatabaseHelper(this.context, this.dbType);
        }

        return this.database;
    }
}
