/*
 * Turns the outcome of a token request into a verdict: success or not-modified counts as valid,
 * and skipped or failed counts as invalid. Each path stores the verdict in the owning task's flag
 * and then releases its latch.
 */
package com.apptimize;

import java.net.HttpURLConnection;

import org.json.JSONObject;

final class ValidationCallback implements ResponseCallback<JSONObject> {
    final TokenRequestTask task;

    ValidationCallback(TokenRequestTask task) {
        this.task = task;
    }

    private void finish(boolean valid) {
        // The flag is set before countDown, so the thread released from await sees this verdict.
        task.owner.verified.set(valid);
        task.owner.answered.countDown();
    }

    @Override
    public void onSuccess(JSONObject result, HttpURLConnection connection) {
        finish(true);
    }

    @Override
    public void onNotModified() {
        finish(true);
    }

    @Override
    public void onSkipped() {
        finish(false);
    }

    @Override
    public void onFailure() {
        finish(false);
    }
}
