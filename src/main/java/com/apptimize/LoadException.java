/*
 * A checked exception that carries only a message string.
 */
package com.apptimize;

public class LoadException extends Exception {
    public LoadException(String message) {
        super(message);
    }
}
