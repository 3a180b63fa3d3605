/*
 * Interceptor that reads a JSONObject field from the first argument of an intercepted call by
 * reflection and applies it to the integration attributes of the binder's experiment manager.
 * Depending on which keys the object holds, it sets attributes from one nested object, removes the
 * attributes named by another, and clears all integration attributes, in that order. A null first
 * argument does nothing. A missing field, denied access or bad JSON is logged at info level and
 * stops the remaining steps, while steps already applied stay applied.
 */
package com.apptimize;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

class FieldSyncHandler extends Interceptor {
    final AttributeBinder binder;
    private static final String[] strings;

    static {
        String[] encoded = {"", "", "", "", "", "", "", "", ""};
        strings = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            strings[i] = decode(encoded[i]);
        }
    }

    // Reverses the XOR obfuscation applied to the string constants.
    private static String decode(String encoded) {
        // Each character is XORed with a key picked by its position modulo 5, so the key sequence
        // repeats every five characters.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 70;
                    break;
                case 1:
                    key = 59;
                    break;
                case 2:
                    key = 24;
                    break;
                case 3:
                    key = 14;
                    break;
                default:
                    key = 94;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    FieldSyncHandler(AttributeBinder binder) {
        this.binder = binder;
    }

    @Override
    public void invoke(Method m, Object proxied, Object[] args) {
        if (args[0] != null) {
            try {
                // getDeclaredField searches only the argument's own runtime class, not its
                // superclasses, so a field declared in a parent class raises NoSuchFieldException.
                Field f = args[0].getClass().getDeclaredField(strings[1]);
                // Needed when the field is not public; without it, f.get throws
                // IllegalAccessException.
                f.setAccessible(true);
                JSONObject info = (JSONObject) f.get(args[0]);
                if (info.has(strings[6])) {
                    this.binder.experimentManager.setAttributes(AttributeType.INTEGRATION, (Map) JsonConverter.toTypedMap(info.getJSONObject(strings[5]), String.class));
                }
                if (info.has(strings[8])) {
                    // Only the keys of this nested object matter; for example {a:1, b:2} becomes
                    // {a=null, b=null}, which asks for a and b to be removed.
                    Map removed = JsonConverter.toTypedMap(info.getJSONObject(strings[3]), String.class);
                    // A null value marks the attribute for removal.
                    for (String key : (Set<String>) removed.keySet()) {
                        // Replacing the value of a key that is already present adds and removes no
                        // entries, so the key set being iterated keeps the same size.
                        removed.put(key, null);
                    }
                    this.binder.experimentManager.setAttributes(AttributeType.INTEGRATION, removed);
                }
                // The clear runs after the set and remove steps, so when all three keys are
                // present it is applied last, after the earlier updates.
                if (info.has(strings[2])) {
                    this.binder.experimentManager.clearAttributes(AttributeType.INTEGRATION);
                }
            } catch (NoSuchFieldException e) {
                Logger.info(AttributeBinder.TAG, strings[4], e);
            } catch (IllegalAccessException e) {
                Logger.info(AttributeBinder.TAG, strings[0], e);
            } catch (JSONException e) {
                Logger.info(AttributeBinder.TAG, strings[7], e);
            }
        }
    }
}
