/*
 * Reads through the worker's context and writes into the worker's shared clipRef, so the worker
 * picks up the text after this has run.
 */
package com.apptimize;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

/**
 * Reads the text of the primary clip into the worker's reference.
 */
final class ClipboardReader implements Runnable {
    final ClipboardWorker worker;

    ClipboardReader(ClipboardWorker worker) {
        this.worker = worker;
    }

    @Override
    public void run() {
        ClipboardManager clipboard = (ClipboardManager) worker.context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = clipboard.getPrimaryClip();
        // A missing or empty clip leaves clipRef untouched, so any earlier value remains.
        if (clip != null && clip.getItemCount() > 0) {
            // coerceToText also turns URI and intent items into text, so clips that are not plain
            // text still yield a string.
            worker.clipRef.set(clip.getItemAt(0).coerceToText(worker.context).toString());
        }
    }
}
