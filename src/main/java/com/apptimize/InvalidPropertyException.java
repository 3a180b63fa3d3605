/*
 * An unchecked exception that carries only a message, so callers need not declare it.
 */
package com.apptimize;

public class InvalidPropertyException extends RuntimeException {
    public InvalidPropertyException(String message) {
        super(message);
    }
}
