/*
 * Checks that one setup call builds the SDK's object graph, that lifecycle tracking arrives later
 * on the task executor, and that a second setup in the same process changes nothing; logged()
 * searches Robolectric's captured log.
 */
package com.apptimize;

import static org.junit.Assert.*;

import android.os.Looper;
import java.util.Properties;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Returns true when any captured log line has exactly this priority and contains the text;
     * lines with a null message are skipped.
     */
    static boolean logged(int priority, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.type == priority && item.msg != null && item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void setupBuildsTheGraphAndInstallsTracking() throws Exception {
        SdkTestSupport.start(null, "app-key-1", new ApptimizeOptions(), new Properties());

        assertNotNull(Apptimize.manager);
        assertEquals("app-key-1", Apptimize.manager.getApiKey());
        assertNotNull(Apptimize.watchdog);
        assertNotNull(Apptimize.attributeBinding);
        assertNotNull(Apptimize.viewTrackingManager);

        // hooks and lifecycle tracking come on the task executor
        long end = System.currentTimeMillis() + 10000;
        // Polls every 20 ms for up to 10 s; the asserts below then fail if activityMonitor never
        // appeared.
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
        // assertSame checks identity, so a new manager would fail even if it were equal to the
        // first.
        assertSame(first, Apptimize.manager);
    }
}
