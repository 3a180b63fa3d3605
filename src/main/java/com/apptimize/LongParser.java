/*
 * Parses text to a Long; non-numeric or null input throws NumberFormatException.
 */
package com.apptimize;

final class LongParser implements ValueParser<Long>
{
    @Override
    public Long parse(final String s) {
        return Long.valueOf(s);
    }
}
