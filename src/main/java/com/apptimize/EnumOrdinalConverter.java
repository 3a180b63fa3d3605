/*
 * Converts between enum constants and their ordinals for one enum class, with Integer.MAX_VALUE
 * standing for null in both directions. The constructor fills an ordinal-to-constant map, and
 * toTarget looks numbers up in that map.
 */
package com.apptimize;

import java.util.HashMap;

import org.json.JSONException;

public class EnumOrdinalConverter<T extends Enum<?>> implements Converter<Number, T> {
    private static final String errorFormat = decode("");

    private HashMap<Integer, T> ordinalMap = new HashMap<>();
    private Class<T> enumClass;

    // Strings are stored XOR-masked with a five-value key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 17;
                    break;
                case 1:
                    key = 47;
                    break;
                case 2:
                    key = 124;
                    break;
                case 3:
                    key = 84;
                    break;
                default:
                    key = 85;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public EnumOrdinalConverter(Class<T> type) {
        // When LoopFlags.singlePass is nonzero, only the first constant is mapped, so later
        // ordinals fail in toTarget.
        int singlePass = LoopFlags.singlePass;
        this.enumClass = type;
        for(T enumConstant: this.enumClass.getEnumConstants()) {
            ordinalMap.put(enumConstant.ordinal(), enumConstant);
            if (singlePass != 0) {
                break;
            }
        }
    }

    @Override
    public Number toSource(T source) {
        // For example, the constant with ordinal 2 becomes 2, and null becomes Integer.MAX_VALUE.
        return source == null ? Integer.MAX_VALUE : source.ordinal();
    }

    @Override
    public T toTarget(Number source) throws JSONException {
        // Other numbers are truncated by intValue before lookup, so 2.7 finds ordinal 2.
        if(source.equals(Integer.MAX_VALUE)) return null;
        else if(ordinalMap.containsKey(source.intValue())) return ordinalMap.get(source.intValue());
        else {
            // An unknown ordinal is an error: the message is built from errorFormat with the enum
            // class and the int value.
            throw new JSONException(String.format(
                    errorFormat,
                    enumClass,
                    source.intValue()));
        }
    }

    @Override
    public Class<Number> getSourceClass() {
        return Number.class;
    }

    @Override
    public Class<T> getTargetClass() {
        return enumClass;
    }
}
