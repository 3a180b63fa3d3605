package com.apptimize;

class MarkDoneRunnable
        implements Runnable
{
    final Subscription subscription;

    MarkDoneRunnable(Subscription subscription)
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
