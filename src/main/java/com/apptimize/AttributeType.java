/*
 * Attribute scopes whose lowercase names, followed by a colon, prefix the stored keys of each
 * scope.
 */
package com.apptimize;

import java.util.Locale;

public enum AttributeType {
    DEFAULT, ATTRIBUTES, OVERRIDES, USER_PROPERTIES, APPLICATION, INTEGRATION, SYSTEM;

    String getPrefix() {
        // Example: USER_PROPERTIES gives "user_properties:"; Locale.ROOT keeps the prefix the same
        // on every device locale.
        return name().toLowerCase(Locale.ROOT) + ":";
    }

    String getUnqualifiedKey(String key) {
        // Example: "system:os" gives "os" under SYSTEM but null under DEFAULT, so null means the
        // key belongs to another type.
        return key.startsWith(getPrefix()) ? key.substring(getPrefix().length()) : null;
    }
}
