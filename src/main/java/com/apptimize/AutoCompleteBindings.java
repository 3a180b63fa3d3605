/*
 * Registers two AutoCompleteTextView properties with a ViewActionRegistry, each built by
 * PropertyFactory.create from an id, an ActionType, a value adapter and a MethodSpec naming the
 * setter to hook. The static initializer must fill the names table before register runs, because
 * both property ids and setter method names are read from it by index.
 */
package com.apptimize;

import android.widget.AutoCompleteTextView;

public class AutoCompleteBindings {
    private static final String[] names;

    public static void register(ViewActionRegistry bindingRegistry) {
        // Text property on a setter taking a CharSequence, with StringCharSequenceConverter
        // between it and the property value; registerAndHook both stores the factory under the
        // view class and tries to hook that setter.
        bindingRegistry.registerAndHook(PropertyFactory.create(names[0], ActionType.TEXT, new StringCharSequenceConverter(), MethodSpec.of(AutoCompleteTextView.class, CharSequence.class, names[3])));
        // Integer property on a setter taking a primitive int, paired with IntValueReader and
        // built with the MethodSpec constructor instead of MethodSpec.of.
        bindingRegistry.registerAndHook(PropertyFactory.create(names[2], ActionType.INT, new IntValueReader(), new MethodSpec(AutoCompleteTextView.class, int.class, names[1])));
    }

    static {
        // Decodes the obfuscated string table.
        String[] encoded = {"", "", "", ""};
        String[] decoded = new String[encoded.length];
        // Each character is XORed with a five-value key that repeats along the string, so position
        // 7 uses the key for 7 % 5 = 2, which is 126.
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int position = 0; position < chars.length; position++) {
                int mask;
                switch (position % 5) {
                    case 0:
                        mask = 51;
                        break;
                    case 1:
                        mask = 50;
                        break;
                    case 2:
                        mask = 126;
                        break;
                    case 3:
                        mask = 58;
                        break;
                    default:
                        mask = 33;
                        break;
                }
                chars[position] = (char) (chars[position] ^ mask);
            }
            // Interned so equal decoded names share one String instance.
            decoded[index] = new String(chars).intern();
        }
        names = decoded;
    }
}
