package com.apptimize;

import static org.junit.Assert.*;

import android.os.Looper;
import android.util.Log;
import java.util.Properties;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class WatchdogTest {
    @Test
    public void hungMainThreadGetsItsStackDumped() throws Exception {
        SdkTestSupport.start(null, "watch-key", new ApptimizeOptions(), new Properties());
        assertNotNull(Apptimize.watchdog);
        String main = Looper.getMainLooper().getThread().getName();

        // main thread answering: no dump
        long end = System.currentTimeMillis() + 5500;
        while (System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertFalse(StartTest.logged(Log.WARN, main + " "));

        // main thread stuck (this test runs on it and stops serving its queue)
        end = System.currentTimeMillis() + 12000;
        while (!StartTest.logged(Log.WARN, main + " ") && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertTrue(StartTest.logged(Log.WARN, main + " " + Thread.State.TIMED_WAITING));
        assertTrue(StartTest.logged(Log.WARN, "WatchdogTest.hungMainThreadGetsItsStackDumped"));
    }
}
