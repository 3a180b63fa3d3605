/*
 * Checks how a variable's value is chosen: the applied variant's action for the variable's name
 * and type, or else the default given at creation. Every test starts from a freshly reset SDK.
 */
package com.apptimize;

import static org.junit.Assert.*;
import static com.apptimize.CodeBlockTest.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VariableTest {
    @Before
    public void start() throws Exception {
        SdkTestSupport.startUp(null, "app-key", new ApptimizeOptions());
    }

    @Test
    public void variableTakesTheVariantValueElseItsDefault() throws Exception {
        // Action names read "type:name": "string:color" serves createString("color") and
        // "int:size" serves createInteger("size").
        apply(variant(201, 200, "colors", "red", new TextAction("string:color", "red", false, null, null),
                new IntAction("int:size", 7, false, null, null)));
        assertEquals("red", Apptimize.getValue(ApptimizeVar.createString("color", "blue")));
        assertEquals(Integer.valueOf(7), Apptimize.getValue(ApptimizeVar.createInteger("size", 1)));
        // No action is named "ratio", so its default comes back.
        assertEquals(Double.valueOf(0.5), Apptimize.getValue(ApptimizeVar.createDouble("ratio", 0.5)));
    }

    @Test
    public void typeMismatchOrUseDefaultGivesTheDefault() throws Exception {
        // "int:count" carries a TextAction where an integer is expected, and the "dark" action has
        // its third argument set to true; both yield the variable's default.
        apply(variant(211, 210, "flags", "v", new TextAction("int:count", "seven", false, null, null),
                new ObjectAction("boolean:dark", Boolean.TRUE, true, null, null)));
        assertEquals(Integer.valueOf(3), Apptimize.getValue(ApptimizeVar.createInteger("count", 3)));
        assertEquals(Boolean.FALSE, Apptimize.getValue(ApptimizeVar.createBoolean("dark", false)));
    }
}
