/*
 * Brings the SDK's process-wide statics back to a fresh state and starts the SDK the way an app
 * would, on Robolectric's main looper. reset() first unblocks and drains the SDK's threads and
 * executors, then detaches app-state listeners and started activities, and only then clears the
 * static fields, so no leftover task runs against the next test's objects. start() and startUp()
 * build on reset(), and await() polls while idling the main looper so that work the SDK posts
 * there can finish.
 */
package com.apptimize;

import static org.junit.Assert.assertTrue;

import android.os.Looper;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import stubserver.StubServer;

/** Starts the SDK for a test. Its statics outlive a test class in one JVM, so every start begins with reset(). */
final class SdkTestSupport {
    /**
     * Created on the first reset and shared by every later test in the JVM; reset points the
     * server URL at it, so a start without a server of its own still reaches a live endpoint.
     */
    private static StubServer idleServer; // for tests that never look at the server

    private SdkTestSupport() {
    }

    /** Puts the SDK's statics back as a fresh process has them, with no activity started. Call it before closing
     *  a test's server too, so that no request of the SDK is left hanging on it. */
    static void reset() {
        try {
            // a start refused after its event log began (e.g. an unreadable property) leaves the log's start
            // task waiting on the SDK's task thread for a readiness that never comes: end that wait
            for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
                for (StackTraceElement frame : entry.getValue()) {
                    // Any thread with a StartTask frame anywhere on its stack is interrupted.
                    if (frame.getClassName().equals(StartTask.class.getName())) entry.getKey().interrupt();
                }
            }
            // an earlier start's work (lifecycle step, uploads, fetches) is done
            for (ExecutorService executor : new ExecutorService[] {SdkExecutors.TASKS, SdkExecutors.background,
                    SdkExecutors.DEFAULT, SdkExecutors.callbacks}) {
                // An empty task returns only after the work queued ahead of it has run; the 10 s
                // limit turns a hung executor into a TimeoutException, which is rethrown below as
                // IllegalStateException.
                executor.submit(() -> { }).get(10, TimeUnit.SECONDS);
            }
            if (Apptimize.manager != null) {
                Apptimize.manager.getExperimentManager().shutdown();
            }
            // earlier starts' dashboard connections, watchdog threads and runtimes listen to the app state
            Field field = AppStateMonitor.class.getDeclaredField("listeners");
            field.setAccessible(true);
            List<?> listeners = (List<?>) field.get(Apptimize.appStateMonitor);
            for (Object listener : listeners) {
                if (listener instanceof DashboardConnector) ((DashboardConnector) listener).stop();
                if (listener instanceof WatchdogMonitor) ((WatchdogMonitor) listener).onForeground(); // ends its thread
            }
            // Clearing the list keeps the next start from notifying listeners of an earlier one.
            listeners.clear();
            // activities earlier tests left started still count
            while (Apptimize.appStateMonitor.isInForeground()) {
                // Each call undoes one started activity; the loop ends when the monitor no longer
                // reports the foreground.
                Apptimize.appStateMonitor.onActivityStopped(null);
            }
            if (idleServer == null) {
                idleServer = new StubServer();
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // Set after the try, so a start without its own server sends its requests to the idle
        // server.
        Config.serverUrl = idleServer.httpUrl();
        Apptimize.initialized = false;
        Apptimize.configStore = null;
        Apptimize.manager = null;
        Apptimize.pendingData = new HashMap<>(); // a start takes it over and leaves null
        Apptimize.lifecycleTracker = null;
        Apptimize.activityMonitor = null;
        Apptimize.screenMonitor = null;
        Apptimize.watchdog = null;
        Apptimize.viewTrackingManager = null;
        Apptimize.attributeBinding = null;
        Apptimize.runtime = null;
        Apptimize.client = null;
        ProxyFactory.proxies = new HashMap<>();
        Apptimize.onExperimentRunListener = null;
        Apptimize.processedListeners.clear();
    }

    /** reset(), then setup as an app calls it (server null: an idle stand-in); runs what it posts on the main thread. */
    static void start(StubServer server, String appKey, ApptimizeOptions options, Properties props) {
        reset();
        if (server != null) {
            // A null server keeps the idle server's URL that reset set.
            Config.serverUrl = server.httpUrl();
        }
        Apptimize.setup(RuntimeEnvironment.getApplication(), appKey, options, props);
        // Runs the tasks setup posted to the main looper, so the caller sees their effects as soon
        // as start returns.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** start(), then waits until the SDK is up: its manager built and the activity lifecycle tracked. */
    static ApptimizeManager startUp(StubServer server, String appKey, ApptimizeOptions options) throws InterruptedException {
        start(server, appKey, options, new Properties());
        // A manager alone is not enough; isInitialized must also report true before the caller
        // uses the SDK.
        await(() -> Apptimize.manager != null && Apptimize.isInitialized());
        return Apptimize.manager;
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 200 rounds of 50 ms, about 10 s; each round idles the main looper first, so a
        // condition that depends on main-thread work can become true.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }
}
