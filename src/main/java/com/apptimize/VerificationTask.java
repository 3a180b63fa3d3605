/*
 * Runs a token check and waits for its answer. run starts a TokenRequestTask for this object and
 * then blocks until a callback counts down answered. The verdict lands in the shared verified
 * flag. The latch counts down only once, so each task object serves a single check.
 */
package com.apptimize;

import android.content.Context;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

final class VerificationTask implements Runnable {
    final String token;
    final ServerClient apiClient;
    final Context ctx;
    final ClientConfig env;
    final AtomicBoolean verified;
    final CountDownLatch answered = new CountDownLatch(1);

    VerificationTask(String token, ServerClient apiClient, Context ctx, ClientConfig env, AtomicBoolean verified) {
        this.token = token;
        this.apiClient = apiClient;
        this.ctx = ctx;
        this.env = env;
        this.verified = verified;
    }

    @Override
    public void run() {
        new TokenRequestTask(this).run();
        try {
            answered.await();
        } catch (InterruptedException e) {
            // Interruption ends the wait early, with no verdict guaranteed, and the interrupt flag
            // is set again for the caller.
            Thread.currentThread().interrupt();
        }
    }
}
