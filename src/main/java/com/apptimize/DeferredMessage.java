/*
 * Runnable that, when run, hands its captured Message and owner to MessageProcessor.dispatch, so
 * handling happens on whatever runs it.
 */
package com.apptimize;

import android.os.Message;

class DeferredMessage implements Runnable {
    final MessageProcessor owner;
    final Message message;

    DeferredMessage(MessageProcessor owner, Message message) {
        this.owner = owner;
        this.message = message;
    }

    @Override
    public void run() {
        MessageProcessor.dispatch(owner, message);
    }
}
