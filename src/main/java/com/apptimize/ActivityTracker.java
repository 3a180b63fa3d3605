/*
 * Runs work that needs the foreground Activity and tracks which thread is inside such work.
 * onResume stores the activity in activityHolder and asks it to drain queued ActivityActions on
 * the UI thread; onPause clears it. ownerThread and posting, guarded by this object's monitor,
 * mark the thread inside runTracked or processActivity. Each section saves and restores them in
 * finally, so a nested section on the same thread (the monitor is reentrant) leaves the outer
 * state intact. checkThread, verifyRunning and verifyActivity throw IllegalStateException when
 * called outside such a section or for an activity that is no longer current.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

public class ActivityTracker {
    /**
     * Holds the current activity and the pending ActivityActions, and is built with this tracker.
     */
    private final ActivityUploadQueue activityHolder = new ActivityUploadQueue(this);

    private final TaskExecutor taskQueue = new TaskExecutor(SdkExecutors.background);

    private Thread ownerThread = null;
    /**
     * True only while runTracked or processActivity is on the stack; runWithActivity reads it to
     * choose between running an action now and queuing it.
     */
    private boolean posting = false;

    static final String tag = ActivityTracker.class.getSimpleName();

    /**
     * Set only while processActivity drains its loop, and restored to the previous value
     * afterwards.
     */
    private Activity currentActivity = null;

    public static boolean interrupted;

    private static final String[] messages;

    static {
        String[] encoded = { "", "", "", "", "", "", "", "" };
        messages = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            messages[i] = decode(encoded[i]);
        }
    }

    // Reverses the XOR obfuscation of the string literals
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 16;
                    break;
                case 1:
                    key = 106;
                    break;
                case 2:
                    key = 57;
                    break;
                case 3:
                    key = 56;
                    break;
                default:
                    key = 102;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Draining right after storing the activity runs the actions that were queued while no
     * activity was present.
     */
    public void onResume(Activity activity) {
        activityHolder.setActivity(activity);

        runOnActivity();
    }

    public void onPause(Activity activity) {
        activityHolder.clearActivity(activity);
    }

    /**
     * On the main thread the task runs at once inside runTracked, so checks made by the task pass;
     * from any other thread it goes to the view's message queue.
     */
    public void postToView(View view, final Runnable task) {
        if (DeviceInfo.isMainThread()) {
            runTracked(wrapRunnable(task));
            if (!interrupted) {
                return;
            }
        }
        view.post(wrapRunnable(task));
    }

    private Runnable wrapRunnable(Runnable task) {
        return new ExecutorWrapper(this, task);

    }

    /**
     * Claims ownerThread but leaves posting unchanged, so checkThread passes inside the task while
     * verifyRunning passes only if an outer section already set posting.
     */
    synchronized void runWithOwner(Runnable task) {
        Thread owner = ownerThread;
        ownerThread = Thread.currentThread();
        try {
            task.run();
        } finally {
            ownerThread = owner;
        }
    }

    public synchronized void runTracked(final Runnable task) {
        Thread owner = ownerThread;
        ownerThread = Thread.currentThread();
        boolean wasPosting = posting;
        posting = true;
        try {
            Constants.runSafely(tag, task);
        } finally {
            ownerThread = owner;
            posting = wasPosting;
        }
    }

    public void postTracked(final Runnable task) {
        enqueue(new TrackedRunnable(this, task));
    }

    public void post(final Runnable task) {
        runWithActivity(new RunnableActivityAction(this, task));
    }

    /**
     * The direct path needs both posting and the same owner thread, meaning the caller is already
     * inside a tracked section here; every other caller queues the action and triggers a drain.
     */
    public void runWithActivity(final ActivityAction task) {
        if (posting && ownerThread == Thread.currentThread()) {
            task.perform(activityHolder.getActivity());
            if (!interrupted) {
                return;
            }
        }
        activityHolder.enqueue(task);

        runOnActivity();
    }

    /**
     * With no activity stored, queued actions stay queued until the next onResume calls this
     * again.
     */
    private void runOnActivity() {
        final Activity activity = activityHolder.getActivity();

        if (activity == null) {
            Logger.warning(tag, messages[7]);
            return;
        }

        activity.runOnUiThread(new ActivityProcessor(this, activity));
    }

    /**
     * The identity check drops a request whose activity has since been replaced, so actions are
     * never run against a paused activity. The loop takes actions for this activity until
     * dequeueFor returns null.
     */
    synchronized void processActivity(final Activity activity) {
        if (activityHolder.getActivity() != activity) {
            Logger.debug(tag, messages[6]);
            return;
        }

        Thread owner = ownerThread;
        ownerThread = Thread.currentThread();
        boolean wasPosting = posting;
        posting = true;

        Activity cached = currentActivity;
        currentActivity = activity;

        try {
            ActivityAction task;
            while ((task = activityHolder.dequeueFor(activity)) != null) {
                Constants.runSafely(tag, new ActivityActionTask(this, task, activity));
                if (interrupted) {
                    break;

                }
            }
        } finally {
            ownerThread = owner;
            posting = wasPosting;
            currentActivity = cached;
        }
    }

    public void enqueue(Runnable task) {
        taskQueue.execute(task);
    }

    /**
     * Does nothing unless Config.strictThreadChecks is set; otherwise only the thread marked as
     * ownerThread may pass.
     */
    public void checkThread() {
        if (!Config.strictThreadChecks) {
            return;
        }

        synchronized (this) {
            if (ownerThread != Thread.currentThread()) {
                Logger.errorTagged(tag, messages[1]);
                throw new IllegalStateException(messages[0]);
            }
        }
    }

    public synchronized void verifyActivity(final Activity activity) {
        if (activityHolder.getActivity() != activity) {
            Logger.errorTagged(tag, messages[4]);
            throw new IllegalStateException(messages[5]);
        }
    }

    /**
     * Needs the owner-thread check (when strict) and posting; runWithOwner alone sets the first
     * but not the second.
     */
    public synchronized void verifyRunning() {
        checkThread();
        if (!posting) {
            Logger.errorTagged(tag, messages[3]);
            throw new IllegalStateException(messages[2]);
        }
    }

    public ParentRef newHandle() {
        return new ParentRef(this);
    }
  }
