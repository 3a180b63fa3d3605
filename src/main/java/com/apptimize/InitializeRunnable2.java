/*
 * Holds the initialization inputs and, when run, submits an InitializeRunnable built from itself
 * to SdkExecutors.TASKS, so initialization runs on that executor rather than on the calling
 * thread.
 */
package com.apptimize;

import android.content.Context;

import java.util.Properties;

final class InitializeRunnable2 implements Runnable
{
    final Properties configurableProperties;
    final Context context;

    InitializeRunnable2(Properties configurableProperties, Context context)
    {
        this.configurableProperties = configurableProperties;
        this.context = context;
    }

    @Override
    public void run()
    {
        SdkExecutors.TASKS.submit(new InitializeRunnable(this));
    }
}
