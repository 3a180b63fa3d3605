/*
 * Checks forced variants: forceVariant makes a variant win over the one bucketing chose, and
 * removeForcedVariant or clearForcedVariants give the choice back. Two experiments, whose variants
 * share the name "shades", set the "shade" variable to "a" and "b". b's empty range means only
 * forcing can reach it.
 */
package com.apptimize;

import static org.junit.Assert.*;
import static com.apptimize.CodeBlockTest.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OverridesTest {
    private static String shade() {
        return Apptimize.getValue(ApptimizeVar.createString("shade", "none"));
    }

    @Test
    public void forcedVariantWinsUntilRemovedOrCleared() throws Exception {
        SdkTestSupport.startUp(null, "app-key", new ApptimizeOptions());
        // every user's bucket is in a's range; b's range is empty
        apply(1, experiment("[[0,100]]", variant(1101, 1100, "shades", "a", new TextAction("string:shade", "a", false, null, null))),
                experiment("[]", variant(1102, 1100, "shades", "b", new TextAction("string:shade", "b", false, null, null))));
        Apptimize.clearForcedVariants();
        assertEquals("a", shade());
        Apptimize.forceVariant(1102);
        assertEquals("b", shade());
        assertEquals("b", Apptimize.getTestInfo().get("shades").getEnrolledVariantName());
        // Enrolment follows the forced variant, so only 1102 is enrolled while it is forced.
        assertEquals(java.util.Collections.singleton(1102L), Apptimize.manager.getExperimentManager().getEnrolledIds());
        Apptimize.removeForcedVariant(1102);
        assertEquals("a", shade());
        Apptimize.forceVariant(1102);
        // Forcing again and then clearing all forced variants has the same effect as removing the
        // one.
        Apptimize.clearForcedVariants();
        assertEquals("a", shade());
    }
}
