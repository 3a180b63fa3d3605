/*
 * Each run finds the file through FileAndLoader, reads it whole as UTF-8 text, publishes the
 * result through the shared AtomicReference and then removes the file. With forced set, an empty
 * file is created afterwards in its place. An IOException at any step is logged under the file
 * name and ends the run. The reference then keeps its old value unless the set had already
 * happened.
 */
package com.apptimize;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Reads a record file of the app's files folder into the reference. A record is read once: it is then
 * deleted, or, when forced, written anew so that it marks this start.
 */
class LoadTask implements Runnable {
    private final Context context;
    private final String fileName;
    private final AtomicReference<LoadResult> result;
    private final boolean forced;

    LoadTask(Context context, String fileName, AtomicReference<LoadResult> result, boolean forced) {
        this.context = context;
        this.fileName = fileName;
        this.result = result;
        this.forced = forced;
    }

    @Override
    public void run() {
        File file = FileAndLoader.getFile(context, fileName);
        try {
            if (file.isFile()) {
                String details;
                // The stream is closed in finally, so a failed read does not leave the file open.
                InputStream in = new FileInputStream(file);
                try {
                    details = new String(CryptoUtils.toBytes(in), "UTF-8").trim();
                } finally {
                    in.close();
                }
                result.set(new LoadResult(new Date(file.lastModified()), details));
                file.delete();
            }
            // This runs even when no file existed, so a forced run leaves an empty file dated to
            // this run for the next read.
            if (forced) {
                file.createNewFile();
            }
        } catch (IOException e) {
            Logger.warning(FileAndLoader.TAG, fileName, e);
        }
    }
}
