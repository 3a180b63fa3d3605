/*
 * A checked exception that carries only a message.
 */
package com.apptimize;

public class HookException extends Exception {
    public HookException(String message) {
        super(message);
    }
}
