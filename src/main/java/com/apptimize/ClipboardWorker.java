/*
 * Runs a ClipboardReader on its own thread. The constructor stores the Context and the shared
 * AtomicReference, and run passes a reader built from this worker to Constants.runTask, along with
 * DeviceInfo's tag and the key that the static block builds when the class loads.
 */
package com.apptimize;

import android.content.Context;

import java.util.concurrent.atomic.AtomicReference;

final class ClipboardWorker extends Thread {
    private final static String key;

    // xor-encoded literal
    static {
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            // Each character is XORed with one of five masks picked by its index modulo 5, so the
            // masks repeat every five characters, and applying them again restores the input.
            switch (i % 5) {
                case 0:
                    mask = 92;
                    break;
                case 1:
                    mask = 28;
                    break;
                case 2:
                    mask = 34;
                    break;
                case 3:
                    mask = 72;
                    break;
                default:
                    mask = 115;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        key = new String(chars).intern();
    }


    final Context context;
    final AtomicReference clipRef;

    ClipboardWorker(Context context, AtomicReference clipRef) {
        super();
        this.context = context;
        this.clipRef = clipRef;
    }

    @Override
    public void run() {
        Constants.runTask(DeviceInfo.TAG, new ClipboardReader(this), key);
    }
}
