/*
 * Sets the RunnableTask's done flag while holding its lock, then runs its callback after releasing
 * the lock, so the lock is not held while the callback runs.
 */
package com.apptimize;

class MarkDoneRunnable
        implements Runnable
{
    final RunnableTask subscription;

    MarkDoneRunnable(RunnableTask subscription)
    {
        this.subscription = subscription;
    }

    @Override
    public void run()
    {
        synchronized (subscription.lock)
        {
            subscription.done = true;
        }

        subscription.callback.run();
    }
}
