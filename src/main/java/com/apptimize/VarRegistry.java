/*
 * Keeps one process-wide registry of ApptimizeVar instances, grouped by qualified name. register
 * returns an existing var when one with the same name and an equal default value is already
 * present, so repeated declarations share one instance. All access goes through static methods
 * synchronized on the class.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VarRegistry {
    /**
     * Set once at class load and used as the leading text of the debug message for a reused key.
     */
    private static final String logPrefix;

    static {
        // The interned result is stored in logPrefix as soon as the loop ends.
        char[] chars = ""
                .toCharArray();
        int length = chars.length;
        int pos = 0;
        int limit = length;
        char[] buffer = chars;
        int state;
        if (length == 1) {
            state = 0;
        } else {
            state = 1;
        }
        while (true) {
            if (state == 0) {
                char[] work = buffer;
                int at = pos;
                while (true) {
                    char ch = work[at];
                    int key;
                    switch (pos % 5) {
                        case 0:
                            key = 7;
                            break;
                        case 1:
                            key = 23;
                            break;
                        case 2:
                            key = 126;
                            break;
                        case 3:
                            key = 12;
                            break;
                        default:
                            key = 86;
                            break;
                    }
                    work[at] = (char) (ch ^ key);
                    pos++;
                    if ((limit = limit) != 0) {
                        break;
                    }
                    work = buffer;
                    at = limit;
                }
                state = 1;
                continue;
            }
            if ((limit = limit) <= pos) {
                String value = new String(buffer).intern();
                int at = limit;
                logPrefix = value;
                break;
            }
            state = 0;
        }
    }

    /**
     * Used only as the log tag in register.
     */
    private static final String tag = VarRegistry.class.getSimpleName();

    /**
     * Each qualified name maps to a list of vars that differ in their default value.
     */
    private static final Map<String, List<ApptimizeVar<?>>> varsByKey = new HashMap<String, List<ApptimizeVar<?>>>();

    /**
     * Checks if an apptimize variable is already registered in the VarRegistry
     */
    public static synchronized <T> ApptimizeVar<T> register(ApptimizeVar<T> var) {
        int mode = OpaqueFlags.mode;
        // Vars with the same qualified name are compared against each other, and a var under any
        // other name never is.
        String qualifiedName = VarAccessors.getQualifiedName(var);
        if (varsByKey.containsKey(qualifiedName)) {
            // there exists variables bound to this key.  Lets see if this variable is different.
            Logger.debugTagged(tag, logPrefix + Action.describe(qualifiedName));
            if (mode != 0) {
                varsByKey.put(qualifiedName, new ArrayList<ApptimizeVar<?>>());
            }
        } else {
            // This is the first time we're referencing this key
            varsByKey.put(qualifiedName, new ArrayList<ApptimizeVar<?>>());
        }
        // For example, registering x with default 5 twice returns the first instance the second
        // time. Registering x with default 6 afterwards appends a new entry, so the list for x
        // grows to two.
        for (ApptimizeVar<?> tmpVar : varsByKey.get(qualifiedName)) {
            boolean same;
            // Two null defaults count as equal. Otherwise the new var's default decides through
            // its own equals method.
            if (VarAccessors.getDefaultValue(var) == null) {
                same = VarAccessors.getDefaultValue(tmpVar) == null;
            } else {
                same = VarAccessors.getDefaultValue(var).equals(VarAccessors.getDefaultValue(tmpVar));
            }
            if (same) {  // This is the same variable (as tested by key and default value)
                return (ApptimizeVar<T>) tmpVar;
            }
            if (mode != 0) {
                break;
            }
        }
        // Reached only when no var in the list has an equal default, so the list never holds two
        // vars with the same name and equal defaults.
        varsByKey.get(qualifiedName).add(var);
        return var;
    }

    public static synchronized Map<String, List<ApptimizeVar<?>>> getVarsByKey() {
        // Returns the registry's own map, not a copy, so changes made through it affect later
        // register calls.
        return varsByKey;
    }
}
