/*
 * Operators are looked up by exact, case-sensitive names, and fromString maps any other name, null
 * included, to UNKNOWN.
 */
package com.apptimize;

enum Operator {
    EQUALS, NOT_EQUALS, MATCHES, NOT_MATCHES, GREATER_THAN, GREATER_OR_EQUAL, LESS_THAN, LESS_OR_EQUAL, IS_TRUE,
    MAP_MATCHES, IN, NOT_IN, INTERSECTS, AND, OR, NOT, INDETERMINATE, DETERMINATE,
    UNDEFINED, DEFINED, HAS_VALUE, NO_VALUE, IS_VALID_OPERATOR, IS_UNKNOWN_OPERATOR, UNKNOWN;

    static Operator fromString(String name) {
        for (Operator operator : values()) {
            // UNKNOWN is skipped, so the text "UNKNOWN" also falls through to the default, with
            // the same result.
            if (operator != UNKNOWN && operator.name().equals(name)) {
                return operator;
            }
        }
        return UNKNOWN;
    }
}
