/*
 * Typed, named variables with a default value: each static factory builds an instance tagged with
 * a type string and returns whatever VarRegistry.register hands back for it.
 */
package com.apptimize;

public class ApptimizeVar<T> {
    /**
     * Type tags stored in the type field; the integer tag is the short word "int".
     */
    static final String STRING = "string";
    static final String BOOLEAN = "boolean";
    static final String INTEGER = "int";
    static final String DOUBLE = "double";

    final String name;
    final String type;
    /**
     * Every factory passes null here, so it stays null for all instances built through them.
     */
    final String nestedType;
    final T defaultValue;

    /**
     * Private, so every instance is created by a factory and therefore passes through
     * VarRegistry.register.
     */
    private ApptimizeVar(String name, String type, String nestedType, T defaultValue) {
        this.name = name;
        this.type = type;
        this.nestedType = nestedType;
        this.defaultValue = defaultValue;
    }

    public static ApptimizeVar<String> createString(String name, String defaultValue) {
        return VarRegistry.register(new ApptimizeVar<>(name, STRING, null, defaultValue));
    }

    public static ApptimizeVar<Boolean> createBoolean(String name, Boolean defaultValue) {
        return VarRegistry.register(new ApptimizeVar<>(name, BOOLEAN, null, defaultValue));
    }

    public static ApptimizeVar<Integer> createInteger(String name, Integer defaultValue) {
        return VarRegistry.register(new ApptimizeVar<>(name, INTEGER, null, defaultValue));
    }

    public static ApptimizeVar<Double> createDouble(String name, Double defaultValue) {
        return VarRegistry.register(new ApptimizeVar<>(name, DOUBLE, null, defaultValue));
    }
}
