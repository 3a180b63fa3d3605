/*
 * Collects the nine fields of a DefaultSettings and produces a new DefaultSettings from them. It
 * starts from a given settings object, or DefaultSettings.DEFAULT through createDefault. merge
 * overlays other settings field by field, withAttribute adds one custom attribute, and build
 * creates the result. Each step returns this so calls chain, as in
 * createDefault().merge(a).merge(b).withAttribute(v).build(), where later merges win per field.
 * Lists and maps are held by reference; only withAttribute copies the attribute map.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConfigBuilder
{
    /**
     * Key under which withAttribute stores its value in customAttributes.
     */
    private static final String attributeKey = decode("");
    private Long experimentId;
    private Long variantId;
    private Long userId;
    private Long sessionId;
    private List<String> tags;
    private List<String> excludedKeys;
    private List<String> enabledKeys;
    private List<String> disabledKeys;
    private Map<String, String> customAttributes;

    /**
     * Reads every field from defaultSettings, so a null argument throws NullPointerException on
     * the first read.
     */
    public ConfigBuilder(DefaultSettings defaultSettings)
    {
        experimentId = defaultSettings.experimentId;
        variantId = defaultSettings.variantId;
        userId = defaultSettings.userId;
        sessionId = defaultSettings.sessionId;
        tags = defaultSettings.tags;
        excludedKeys = defaultSettings.excludedKeys;
        enabledKeys = defaultSettings.enabledKeys;
        disabledKeys = defaultSettings.disabledKeys;
        customAttributes = defaultSettings.customAttributes;
    }

    public static ConfigBuilder createDefault() {
        return new ConfigBuilder(DefaultSettings.DEFAULT);
    }

    /**
     * Copies only the non-null fields of settings, so a null field keeps the current value rather
     * than clearing it. For example, settings with only userId = 5 changes userId and leaves the
     * other eight fields alone. A null settings changes nothing.
     */
    public ConfigBuilder merge(DefaultSettings settings) {
        if (settings == null) {
            return this;
        }
        if (settings.experimentId != null) {
            experimentId = settings.experimentId;
        }
        if (settings.variantId != null) {
            variantId = settings.variantId;
        }
        if (settings.userId != null) {
            userId = settings.userId;
        }
        if (settings.sessionId != null) {
            sessionId = settings.sessionId;
        }
        if (settings.tags != null) {
            tags = settings.tags;
        }
        if (settings.excludedKeys != null) {
            excludedKeys = settings.excludedKeys;
        }
        if (settings.enabledKeys != null) {
            enabledKeys = settings.enabledKeys;
        }
        if (settings.disabledKeys != null) {
            disabledKeys = settings.disabledKeys;
        }
        if (settings.customAttributes != null) {
            customAttributes = settings.customAttributes;
        }
        return this;
    }

    public ConfigBuilder withAttribute(String attributeValue) {
        if (attributeValue != null) {
            // Puts into a new HashMap so the map that came from the settings passed in is left
            // unchanged. A second call replaces the earlier value under the same key. If
            // customAttributes is null, the HashMap copy constructor throws NullPointerException.
            Map<String, String> attributes = new HashMap<>(customAttributes);
            attributes.put(attributeKey, attributeValue);
            customAttributes = attributes;
        }
        return this;
    }

    /**
     * Each call creates a new DefaultSettings from the current fields, and the builder can still
     * be changed afterwards.
     */
    public DefaultSettings build() {
        return new DefaultSettings(experimentId, variantId, userId, sessionId, tags, excludedKeys, enabledKeys, disabledKeys, customAttributes);
    }

    // Reverses the XOR obfuscation of this class's string constants.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            // The mask repeats every five characters, and indexes 2 and 3 share 59; for example,
            // index 8 gives 8 % 5 = 3 and so mask 59.
            switch (i % 5) {
                case 0:
                    mask = 45;
                    break;
                case 1:
                    mask = 72;
                    break;
                case 2:
                    mask = 59;
                    break;
                case 3:
                    mask = 59;
                    break;
                default:
                    mask = 116;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
