/*
 * Makes sure a stored identifier exists in shared preferences and publishes it through an
 * AtomicReference shared with the caller. modify reads the key in slot 1 of the string table. When
 * that key has no value, it generates a random UUID and puts it on the supplied editor under the
 * key in slot 0. Committing the editor is left to the caller. The key table is built once, when
 * the class loads.
 */
package com.apptimize;

import android.content.SharedPreferences;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

final class GuidMigration implements PreferenceModifier {
    private static final String[] strings;
    /**
     * Holder passed in by the caller; after modify it holds the existing or newly generated
     * identifier as a String.
     */
    final AtomicReference fakeGuid;

    GuidMigration(AtomicReference fakeGuid) {
        this.fakeGuid = fakeGuid;
    }

    @Override
    public void modify(SharedPreferences sharedPreferences, SharedPreferences.Editor editor) {
        this.fakeGuid.set(sharedPreferences.getString(strings[1], null));
        // getString returns its null default when the key is absent, and that is what triggers
        // generation. An existing value is kept as it is, and nothing is written.
        if (this.fakeGuid.get() == null) {
            this.fakeGuid.set(UUID.randomUUID().toString());
            // The value is only placed on the editor; it reaches storage once the caller applies
            // or commits that editor.
            editor.putString(strings[0], (String)this.fakeGuid.get());
        }
    }

    // Decodes the string table.
    static {
        // Slots are filled in order, 0 then 1. The first pass runs with flag -1 and lands in the
        // default case, which stores slot 0 and sets flag 0. The second pass hits case 0, stores
        // slot 1 and leaves the outer loop.
        String[] decoded = new String[2];
        String[] holder = decoded;
        int holder_index = 0;
        String str = "";
        int flag = -1;
        outer:
        while (true) {
            int currentFlag = flag;
            char[] chars = str.toCharArray();
            int len = chars.length;
            int idx = 0;
            int limit = len;
            char[] val = chars;
            boolean loop = (len == 1) ? false : true;
            while (true) {
                if (!loop) {
                    char[] current = val;
                    int position = idx;
                    while (true) {
                        char c = current[position];
                        int key;
                        // Each character is XORed with one of five keys chosen by its index mod 5;
                        // for example, index 7 gives 7 mod 5 = 2 and uses the case 2 key.
                        switch (idx % 5) {
                            case 0:
                                key = 107;
                                break;
                            case 1:
                                key = 18;
                                break;
                            case 2:
                                key = 24;
                                break;
                            case 3:
                                key = 100;
                                break;
                            default:
                                key = 33;
                                break;
                        }
                        current[position] = (char) (c ^ key);
                        idx++;
                        if (limit != 0) {
                            break;
                        }
                        current = val;
                        position = limit;
                    }
                    loop = true;
                    continue;
                }
                if (limit <= idx) {
                    String appendValue = new String(val).intern();
                    switch (currentFlag) {
                        case 0:
                            holder[holder_index] = appendValue;
                            break outer;
                        default:
                            holder[holder_index] = appendValue;
                            holder = decoded;
                            holder_index = 1;
                            str = "";
                            flag = 0;
                            continue outer;
                    }
                }
                loop = false;
            }
        }
        strings = decoded;
    }
}
