/*
 * Covers Logger levels and the device GUID. start honours the log level in its options, and lines
 * below the set level are dropped. The user id is a UUID that stays the same across restarts. The
 * level is static, so restoreLevel puts it back to INFO after each test.
 */
package com.apptimize;

import static org.junit.Assert.*;

import android.util.Log;
import java.util.Properties;
import java.util.UUID;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoggingAndGuidTest {
    @After
    public void restoreLevel() {
        Logger.setLevel(ApptimizeOptions.LogLevel.INFO);
    }

    @Test
    public void logLevelFromOptions() {
        ApptimizeOptions options = new ApptimizeOptions();
        options.setLogLevel(ApptimizeOptions.LogLevel.WARNING);
        SdkTestSupport.start(null, "quiet-key", options, new Properties());
        assertNotNull(Apptimize.manager);
        // With WARNING set, no INFO line mentioning this key appears; the second start, at INFO,
        // produces one.
        assertFalse(StartTest.logged(Log.INFO, "quiet-key"));

        options.setLogLevel(ApptimizeOptions.LogLevel.INFO);
        SdkTestSupport.start(null, "loud-key", options, new Properties());
        assertTrue(StartTest.logged(Log.INFO, "loud-key"));
    }

    @Test
    public void levelsAndReleaseTags() {
        Logger.setLevel(ApptimizeOptions.LogLevel.WARNING);
        // Three lines at, below and above WARNING, plus one untagged error, so each filtering rule
        // has its own case.
        Logger.infoTagged("T", "below-level");
        Logger.warningTagged("T", "at-level");
        Logger.errorTagged("T", "above-level", new RuntimeException("x"));
        Logger.error("T", "untagged");
        assertFalse(StartTest.logged(Log.INFO, "below-level"));
        assertTrue(StartTest.logged(Log.WARN, "at-level"));
        assertTrue(StartTest.logged(Log.ERROR, "above-level"));
        // a release build drops untagged lines and does not show the caller's tag
        assertFalse(StartTest.logged(Log.ERROR, "untagged"));
        for (org.robolectric.shadows.ShadowLog.LogItem item : org.robolectric.shadows.ShadowLog.getLogs()) {
            assertNotEquals("T", item.tag);
        }
    }

    @Test
    public void deviceGuidSurvivesRestarts() {
        SdkTestSupport.start(null, "guid-key", new ApptimizeOptions(), new Properties());
        String id = Apptimize.getUserId();
        // Parsing the id and printing it back gives the same string, so it is a UUID in canonical
        // form.
        assertEquals(id, UUID.fromString(id).toString());
        SdkTestSupport.start(null, "guid-key", new ApptimizeOptions(), new Properties());
        assertEquals(id, Apptimize.getUserId());
    }
}
