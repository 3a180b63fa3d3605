/*
 * Visits settings nodes and gathers into one set the strings that their filter rules resolve
 * against a SyncContext; the set is read through getCollected. Only SnapshotSource and
 * ConfigVariantRecord nodes contribute. matches returns true only when resolving throws one of
 * three exceptions, after logging a warning, so true signals an error rather than a match.
 */
package com.apptimize;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class ResourceCollector extends TypedVisitorAdapter {

    /**
     * Accumulates across every call and drops duplicates; nothing shown here clears it.
     */
    private final Set<String> collected = new HashSet<>();
    private final SyncContext scope;
    private static final String[] messages = {
        decode(""),
        decode(""),
        decode(""),
    };

    // Strings are stored XOR-masked with a five-value key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 43;
                    break;
                case 1:
                    key = 1;
                    break;
                case 2:
                    key = 88;
                    break;
                case 3:
                    key = 4;
                    break;
                default:
                    key = 39;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public ResourceCollector(SyncContext scope) {
        this.scope = scope;
    }

    @Override
    public boolean matches(Predicate t) {
        // When nonzero, only the first rule of each list is resolved.
        int singlePass = LoopFlags.singlePass;
        // Every other node type returns false without collecting anything.
        if (!(t instanceof SnapshotSource || t instanceof ConfigVariantRecord)) {
            return false;
        }
        try {
            List<FilterRule> fs = t instanceof SnapshotSource ?
                ((SnapshotSource)t).getActiveItems() :
                ((ConfigVariantRecord)t).getFilterRules();
            // If a rule throws partway through, the values added before it stay in the set.
            for (FilterRule f : fs) {
                collected.addAll(f.resolveValues(scope));
                if (singlePass != 0) {
                    break;
                }
            }
            // Only snapshots also contribute their pending items, after their active ones.
            if (t instanceof SnapshotSource) {
                for (FilterRule f : ((SnapshotSource)t).getPendingItems()) {
                    collected.addAll(f.resolveValues(scope));
                    if (singlePass != 0) {
                        break;
                    }
                }
            }
        } catch (MalformedURLException ex) {
            Logger.warning(Dispatcher.TAG, messages[1], ex);
            return true;
        } catch (UnsupportedEncodingException ex) {
            Logger.warning(Dispatcher.TAG, messages[0], ex);
            return true;
        } catch (SdkException ex) {
            Logger.warning(Dispatcher.TAG, messages[2], ex);
            return true;
        }
        // Reached when every rule resolved without error.
        return false;
    }

    // Getter for the private field, used from outside this class.
    static Set<String> getCollected(ResourceCollector collector) {
        // Returns the live set rather than a copy, so the caller sees later additions.
        return collector.collected;
    }
}
