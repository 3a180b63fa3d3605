package com.apptimize;

public class StringCharSequenceConverter implements Converter<String, CharSequence> {
    @Override
    public String fromCharSequence(CharSequence input) {
        //noinspection ConstantConditions
        return input.toString();
    }

    @Override
    public CharSequence toCharSequence(String input) {
        return input;
    }

    @Override
    public Class<String> getStringClass() {
        return String.class;
    }

    @Override
    public Class<CharSequence> getCharSequenceClass() {
        return CharSequence.class;
    }
}
