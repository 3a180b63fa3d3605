/*
 * Checks that Activity lifecycle callbacks reach the SDK's lifecycle tracker and that
 * ActivityTracker holds posted work until an activity is resumed. Activities are driven with
 * Robolectric controllers. idle() runs the main looper so that work handed to the UI thread
 * actually executes before the assertions.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.os.Looper;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {
    @Before
    public void start() throws Exception {
        SdkTestSupport.startUp(null, "key", new ApptimizeOptions());
    }

    @After
    public void stop() {
        SdkTestSupport.reset(); // stops the activities left started
    }

    private static void idle() {
        org.robolectric.Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void activityLifecycleReachesTrackingAndQueuedTaskRunsOnResume() {
        List<String> seen = new ArrayList<>();
        // A dynamic proxy answers every ActivityListener method by recording its name, so the
        // exact callback sequence can be compared without implementing each method.
        Apptimize.lifecycleTracker.addListener((ActivityListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ActivityListener.class}, (proxy, method, args) -> seen.add(method.getName())));
        ActivityTracker tracker = Apptimize.viewTrackingManager.tracker;
        List<String> ran = new ArrayList<>();
        tracker.post(() -> ran.add("first"));
        assertEquals(0, ran.size()); // no activity resumed yet

        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).create().start().resume();
        // The queued task runs through the main looper, so it appears only after idle().
        idle();
        assertEquals(Arrays.asList("first"), ran);

        screen.pause();
        tracker.post(() -> ran.add("second"));
        assertEquals(1, ran.size()); // paused: waits for the next resume
        screen.resume();
        idle();
        assertEquals(Arrays.asList("first", "second"), ran);

        screen.pause().stop().destroy();
        // Every resume and pause is reported, including the second resume that followed the pause.
        assertEquals(Arrays.asList("onCreated", "onStarted", "onResumed", "onPaused", "onResumed", "onPaused",
                "onStopped", "onDestroyed"), seen);
    }

    @Test
    public void queuedActionGetsResumedActivityAndNestedPostRunsAtOnce() throws Exception {
        ActivityTracker tracker = Apptimize.viewTrackingManager.tracker;
        List<Object> ran = new ArrayList<>();
        tracker.runWithActivity(activity -> {
            ran.add(activity);
            tracker.post(() -> ran.add("nested")); // inside tracked work on its thread: runs before returning
            ran.add("end");
        });
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).create().start().resume();
        idle();
        // The order shows the nested post ran inside the action, between adding the activity and
        // adding "end".
        assertEquals(Arrays.asList(first.get(), "nested", "end"), ran);

        // Posted from another thread: handed to the activity's UI thread, runs when it gets there
        Thread worker = new Thread(() -> tracker.post(() -> ran.add(Thread.currentThread())));
        worker.start();
        worker.join();
        // The worker has finished, but its task waits on the main looper, so the list still has 3
        // entries until idle().
        assertEquals(3, ran.size());
        idle();
        // The task ran on the test's own thread, which is the main looper's thread under
        // Robolectric.
        assertSame(Thread.currentThread(), ran.get(3));

        // A task left while no activity is resumed goes to the next one to resume
        first.pause();
        tracker.runWithActivity(ran::add);
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).create().start().resume();
        idle();
        // The action left while first was paused receives second, the next activity to resume.
        assertSame(second.get(), ran.get(4));
    }
}
