/*
 * Registers a text property for SearchView with the view action registry. The property is hooked
 * on a SearchView method that takes a CharSequence, and its values are converted by
 * StringCharSequenceConverter. Registration happens only on Android API 16 and above, so on older
 * devices the call has no effect.
 */
package com.apptimize;

import android.os.Build;
import android.widget.SearchView;

public class SearchViewCompat {
    // Each entry is stored XOR-encoded with a key that repeats every five characters.
    private static String[] decodeStrings(final String[] encoded) {
        final String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            final char[] chars = encoded[n].toCharArray();
            for (int k = 0; k < chars.length; k++) {
                int mask;
                switch (k % 5) {
                    case 0:
                        mask = 107;
                        break;
                    case 1:
                        mask = 27;
                        break;
                    case 2:
                        mask = 99;
                        break;
                    case 3:
                        mask = 27;
                        break;
                    default:
                        mask = 105;
                        break;
                }
                chars[k] = (char) (chars[k] ^ mask);
            }
            decoded[n] = new String(chars).intern();
        }
        return decoded;
    }

    /**
     * Index 1 is passed to PropertyFactory.create and index 0 to MethodSpec.of.
     */
    private final static String[] strings = decodeStrings(new String[] {"", ""});

    public static void applyCompat(final ViewActionRegistry viewActionRegistry) {
        // SearchView's CharSequence method is looked up only at Jelly Bean or later, so callers
        // can invoke this method on any API level without a version check of their own.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            viewActionRegistry.registerAndHook(PropertyFactory.create(strings[1], ActionType.TEXT, new StringCharSequenceConverter(), MethodSpec.of(SearchView.class, CharSequence.class, strings[0])));
        }
    }
}
