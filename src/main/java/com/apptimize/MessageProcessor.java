/*
 * Handles an Android Message, and dispatch simply forwards the message to the given owner's
 * process.
 */
package com.apptimize;

import android.os.Message;

interface MessageProcessor {
    void process(Message message);

    static void dispatch(MessageProcessor owner, Message message) {
        owner.process(message);
    }
}
