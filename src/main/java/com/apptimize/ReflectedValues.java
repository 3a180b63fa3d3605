/*
 * Holds four integers read by reflection from named fields of a class, together with an index
 * supplied by the caller. The read method looks up the four fields, passes each Field to the
 * supplied wrapValue method and unboxes the results. The ofIndex method and UNSET build
 * placeholder instances whose four values are all -1.
 */
package com.apptimize;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

class ReflectedValues {

    public static final ReflectedValues UNSET;

    public final int first;

    public final int second;

    public final int third;

    public final int fourth;

    public final int index;

    private static final String[] STRINGS = {
            decode(""),
            decode(""),
            decode(""),
            decode("")
    };

    public ReflectedValues(int first, int second, int third, int fourth, int index) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        this.index = index;
    }

    /**
     * The field named by STRINGS[1] feeds first and the one named by STRINGS[0] feeds second, so
     * the array order differs from the field order.
     */
    public static ReflectedValues read(Class<?> targetClass,
                                       Method wrapValue, int index) {
        try {
            int mode = OpaqueFlags.mode;
            Field firstField = Reflect.findField(
                    targetClass, STRINGS[1]);
            Field secondField = Reflect.findField(
                    targetClass, STRINGS[0]);
            Field thirdField = Reflect.findField(
                    targetClass, STRINGS[2]);
            Field fourthField = Reflect.findField(
                    targetClass, STRINGS[3]);

            // Each invoke call passes the Field as its target object with no further arguments. A
            // null result fails the Integer unboxing with NullPointerException, which the catch
            // below rethrows.
            ReflectedValues result = new ReflectedValues((Integer) wrapValue
                    .invoke(firstField), (Integer) wrapValue.invoke(secondField), (Integer) wrapValue
                    .invoke(thirdField), (Integer) wrapValue.invoke(fourthField), index);
            if (mode != 0) {
                Logger.forceLog = !Logger.forceLog;
            }

            return result;
        } catch (Exception e) {
            // Any failure, reflective or runtime, leaves through sneakyThrow unchanged, so callers
            // receive the original exception type rather than a wrapper.
            throw sneakyThrow(e);
        }
    }

    public static ReflectedValues ofIndex(int index) {
        // For example, ofIndex(3) yields values -1, -1, -1, -1 with index 3, while UNSET also has
        // index -1.
        return new ReflectedValues(-1, -1, -1, -1, index);
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast is erased, so the same exception object is thrown. The method never
        // returns; its return type only lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }

    /** Decodes an XOR-encoded string constant; the first character is always decoded. */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int index = 0;
        if (chars.length > 0) do {
            int key;
            switch (index % 5) {
                case 0:
                    key = 95;
                    break;
                case 1:
                    key = 36;
                    break;
                case 2:
                    key = 29;
                    break;
                case 3:
                    key = 90;
                    break;
                default:
                    key = 60;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        } while (index < chars.length);
        return new String(chars).intern();
    }

    static {
        UNSET = new ReflectedValues(-1, -1, -1, -1, -1);
    }
}
