package com.apptimize;

import static org.junit.Assert.*;

import android.os.Looper;
import java.util.Properties;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    // a fresh process as far as the SDK's statics go
    static void start(String appKey, ApptimizeOptions options, Properties props) {
        Apptimize.initialized = false;
        Apptimize.configStore = null;
        Apptimize.manager = null;
        Apptimize.pendingData = new java.util.HashMap<>();  // the start takes it over
        Apptimize.setup(RuntimeEnvironment.getApplication(), appKey, options, props);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    // lets the next setup in this JVM start again (a refused start leaves the statics half set)
    static void forget() {
        Apptimize.initialized = false;
        Apptimize.configStore = null;
    }

    static boolean logged(int priority, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.type == priority && item.msg != null && item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Before
    public void reset() {
        Apptimize.lifecycleTracker = null;
        Apptimize.watchdog = null;
        Apptimize.activityMonitor = null;
    }

    @Test
    public void setupBuildsTheGraphAndInstallsTracking() throws Exception {
        start("app-key-1", new ApptimizeOptions(), new Properties());

        assertNotNull(Apptimize.manager);
        assertEquals("app-key-1", Apptimize.manager.getApiKey());
        assertNotNull(Apptimize.watchdog);
        assertNotNull(Apptimize.attributeBinding);
        assertNotNull(Apptimize.viewTrackingManager);

        // hooks and lifecycle tracking come on the task executor
        long end = System.currentTimeMillis() + 10000;
        while (Apptimize.activityMonitor == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertNotNull(Apptimize.lifecycleTracker);
        assertNotNull(Apptimize.activityMonitor);
        assertNotNull(Apptimize.screenMonitor);
        // no hooking module here: reported, and the start went on
        assertTrue(logged(android.util.Log.ERROR, ErrorCode.HOOKS_UNSUPPORTED.name()));

        // a second setup in the same process is ignored
        ApptimizeManager first = Apptimize.manager;
        Apptimize.setup(RuntimeEnvironment.getApplication(), "app-key-2");
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertSame(first, Apptimize.manager);
    }
}
