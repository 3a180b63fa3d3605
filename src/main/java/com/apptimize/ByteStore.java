/*
 * Declares opening and closing a store, writing or appending byte arrays, and getting a Callback
 * handle.
 */
package com.apptimize;

public interface ByteStore {
     void open();

     void close();

     void write(byte[] bytes);

     void append(byte[] bytes);

     Callback getHandle();
}
