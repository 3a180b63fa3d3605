/*
 * Converts between String and CharSequence. toTarget returns the same String object, while
 * toSource calls toString, so a null input to toSource throws a NullPointerException.
 */
package com.apptimize;

public class StringCharSequenceConverter implements Converter<String, CharSequence> {
    @Override
    public String toSource(CharSequence input) {
        //noinspection ConstantConditions
        return input.toString();
    }

    @Override
    public CharSequence toTarget(String input) {
        return input;
    }

    @Override
    public Class<String> getSourceClass() {
        return String.class;
    }

    @Override
    public Class<CharSequence> getTargetClass() {
        return CharSequence.class;
    }
}
