package com.apptimize;

/**
 * A collection of accessor methods for the {@code ApptimizeVar} class.
 *
 */
public class VarAccessors {
    /**
     * Gets the default value of a {@code ApptimizeVar}
     */
    public static <T> T getDefaultValue(ApptimizeVar<T> var) {
        return var.defaultValue;
    }

    /**
     * Gets the name of a {@code ApptimizeVar}
     */
    public static String getName(ApptimizeVar<?> var) {
        return var.name;
    }

    /**
     * Gets the type of a {@code ApptimizeVar}
     */
    public static String getType(ApptimizeVar<?> var) {
        return var.type;
    }

    /**
     * Gets the nested type of a {@code ApptimizeVar}
     */
    public static String getNestedType(ApptimizeVar<?> var) {
        return var.nestedType;
    }

    /**
     * Gets the qualified name of a {@code ApptimizeVar}
     */
    public static String getQualifiedName(ApptimizeVar<?> var) {
        return Action.buildKey(var.type, var.nestedType, var.name);
    }
}
