/*
 * Sets user attributes three ways (one at a time, through the manager's single setter, and from a
 * map), then checks that all three read back, that they reach a fresh targeting snapshot, and that
 * a clear empties them.
 */
package com.apptimize;

import static org.junit.Assert.*;
import static com.apptimize.CodeBlockTest.*;

import java.util.HashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AttributesTest {
    @Test
    public void attributesAreStoredReadClearedAndReachTargeting() throws Exception {
        ApptimizeManager manager = SdkTestSupport.startUp(null, "app-key", new ApptimizeOptions());
        apply(variant(601, 600, "attrs", "v"));
        Apptimize.clearUserAttributes(AttributeType.ATTRIBUTES);
        Apptimize.setUserAttribute(AttributeType.ATTRIBUTES, "plan", "gold");
        manager.setValue("age", 42);
        Map<String, Object> more = new HashMap<>();
        more.put("city", "Oslo");
        manager.setValues(AttributeType.ATTRIBUTES, more);
        Map<String, Object> read = Apptimize.getUserAttributes(AttributeType.ATTRIBUTES);
        assertEquals("gold", read.get("plan"));
        // The literal boxes to Integer, so this passes only if the value is kept as an Integer and
        // not widened to a Long or Double.
        assertEquals(42, read.get("age"));
        assertEquals("Oslo", read.get("city"));
        // A newly built snapshot of the targeting state carries the attribute under its plain
        // name.
        assertEquals("gold", manager.getExperimentManager().createSnapshot().get("plan"));
        Apptimize.clearUserAttributes(AttributeType.ATTRIBUTES);
        assertTrue(Apptimize.getUserAttributes(AttributeType.ATTRIBUTES).isEmpty());
    }
}
