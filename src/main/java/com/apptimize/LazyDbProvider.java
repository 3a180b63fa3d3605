package com.apptimize;

import android.content.Context;

import java.util.concurrent.ThreadPoolExecutor;

final class LazyDbProvider implements ExperimentSource {
    final Context context;
    final DbType dbType;
    final ThreadPoolExecutor threadPoolExecutor;
    private Database database;

    LazyDbProvider(Context context, DbType dbType, ThreadPoolExecutor threadPoolExecutor) {
        this.context = context;
        this.dbType = dbType;
        this.threadPoolExecutor = threadPoolExecutor;
    }

    @Override
    public Database getDatabase() {
        if (this.database == null) {
            this.database = new Database(this.context, this.dbType, this.threadPoolExecutor);
        }

        return this.database;
    }
}
