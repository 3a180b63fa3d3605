/*
 * Caches one ViewSelector per entity class, name and version so repeated lookups reuse the same
 * selector, and copies one value of a map into another entry after encrypting it. Both methods
 * read their messages and map keys from the static strings array, which is filled once when the
 * class loads.
 */
package com.apptimize;

import java.util.Map;

public class DescriptorCache {
    /**
     * Built once at class load; entries 2 and 3 are the messages for a null class or name, and
     * entries 0 and 1 are the source and target keys used by applyStringTransform.
     */
    private static final String[] strings = {
            decode(""), decode(""), decode(""), decode("")
    };

    // A bounded cache for descriptors
    private static final BoundedLinkedHashMap<DescriptorKey, ViewSelector> descriptorCache =
            new BoundedLinkedHashMap<DescriptorKey, ViewSelector>(10000);

    /**
     * Each char is XORed with one of five keys chosen by its index mod 5, so index 7 uses the case
     * 2 key; applying the same pass twice returns the input, and the result is interned.
     */
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 26;
                    break;
                case 1:
                    key = 82;
                    break;
                case 2:
                    key = 76;
                    break;
                case 3:
                    key = 83;
                    break;
                default:
                    key = 17;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * A null version is accepted and becomes part of the key, but a null class or name is rejected
     * before any lookup.
     */
    public static ViewSelector getDescriptor(Class entityClass, String entityName, Integer entityVersion) {
        if (entityClass == null) {
            throw new IllegalArgumentException(strings[2]);
        }
        if (entityName == null) {
            throw new IllegalArgumentException(strings[3]);
        }
        DescriptorKey key = new DescriptorKey(entityClass, entityName, entityVersion);
        ViewSelector entry = descriptorCache.get(key);
        // On a miss, a new selector is built and stored under the key, so the next call with equal
        // arguments returns that same instance.
        if (entry == null) {
            entry = new ViewSelector(new EntityDescriptor(entityClass, entityVersion, entityName));
            descriptorCache.put(key, entry);
        }
        return entry;
    }

    // Apply string transform if needed
    static void applyStringTransform(Map<String, Object> source) {
        // Only a String value is encrypted and copied; if the value is absent or of another type,
        // the map is left unchanged.
        Object rawValue = source.get(strings[0]);
        if (rawValue instanceof String) {
            source.put(strings[1], CryptoUtils.encryptWithPublicKey((String) rawValue));
        }

    }

}
