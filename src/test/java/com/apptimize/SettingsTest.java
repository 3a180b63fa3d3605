/*
 * Checks how setup properties are read, first through a full start, where a bad key or value
 * leaves no manager, then through the static readers one by one. Every setting is read under the
 * key "", so one property feeds all readers at once, which is why a single value can be both the
 * app key and a number.
 */
package com.apptimize;

import static org.junit.Assert.*;

import java.util.Properties;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The property names are hidden strings and read as "": one key stands for every setting.
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private static Properties props(String key, String value) {
        Properties p = new Properties();
        p.setProperty(key, value);
        return p;
    }

    @Test
    public void propertiesReachTheStart() {
        // trimmed, then taken as the app key in place of the one given to setup
        SdkTestSupport.start(null, "given-key", new ApptimizeOptions(), props("", " 5000 "));
        // " 5000 " is trimmed to "5000", which is also a valid interval, so the start goes
        // through.
        assertNotNull(Apptimize.manager);
        assertEquals("5000", Apptimize.manager.getApiKey());

        // a key the SDK does not know stops the start
        SdkTestSupport.start(null, "given-key", new ApptimizeOptions(), props("no-such-setting", "1"));
        assertNull(Apptimize.manager);

        // so does a value the update interval cannot read
        SdkTestSupport.start(null, "given-key", new ApptimizeOptions(), props("", "not-a-number"));
        // "not-a-number" would do as an app key but fails the interval's number parse, so the
        // start is refused and the manager stays null.
        assertNull(Apptimize.manager);
    }

    @Test
    public void readers() {
        Properties empty = new Properties();
        assertNull(ApptimizeManager.getAppKey(empty));
        assertNull(ApptimizeManager.getRegion(empty));
        assertNull(ApptimizeManager.getCacheTimeout(empty));
        assertNull(ApptimizeManager.getUpdateInterval(empty));
        assertNull(ApptimizeManager.getDebugMode(empty));
        // The flag readers give false on a missing value, where the other readers give null.
        assertFalse(ApptimizeManager.isLoggingEnabled(empty));
        assertFalse(ApptimizeManager.isOfflineMode(empty));

        Properties on = props("", "TRUE");
        assertEquals(Boolean.TRUE, ApptimizeManager.getDebugMode(on));
        assertTrue(ApptimizeManager.isLoggingEnabled(on));
        assertTrue(ApptimizeManager.isOfflineMode(on));

        // times under 3 s are raised to 3 s
        assertEquals(Long.valueOf(3000), ApptimizeManager.getCacheTimeout(props("", "100")));
        assertEquals(Long.valueOf(3000), ApptimizeManager.getUpdateInterval(props("", "2999")));
        // 60000 is above the 3000 floor and passes unchanged.
        assertEquals(Long.valueOf(60000), ApptimizeManager.getCacheTimeout(props("", "60000")));

        try {
            // Only whole numbers are read; "1.5" is refused with InvalidPropertyException.
            ApptimizeManager.getCacheTimeout(props("", "1.5"));
            fail();
        } catch (InvalidPropertyException expected) {
        }
        try {
            // The known key passes, so the expected failure must come from the unknown key on the
            // second call.
            ApptimizeManager.trimProperties(props("", "ok"));
            ApptimizeManager.trimProperties(props("unknown", "ok"));
            fail();
        } catch (InvalidPropertyException expected) {
        }
    }
}
