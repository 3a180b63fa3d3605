/*
 * Generic single-method source of a value, such as the service Messenger.
 */
package com.apptimize;

public interface Supplier<E> {
    E get();
}
