/*
 * Pairs a parser and a setter for one setting; both fields are mutable and null until assigned.
 */
package com.apptimize;

final class SettingEntry<T> {
    ValueParser<T> parser;
    Setter<T> setter;
}
