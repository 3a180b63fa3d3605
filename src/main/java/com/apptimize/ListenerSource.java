/*
 * A source that takes one SourceListener to attach to itself.
 */
package com.apptimize;

interface ListenerSource {
    void attach(SourceListener listener);
}
