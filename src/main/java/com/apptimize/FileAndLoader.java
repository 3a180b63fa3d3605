/*
 * Locates files in the app's private files directory and loads them by handing a LoadTask to the
 * object returned by clientConfig.getLogger(). The load and loadForced methods differ only in the
 * forced flag they pass to that task.
 */
package com.apptimize;

import android.content.Context;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

public class FileAndLoader {
    public static final String TAG;

    public static File getAppFilesDir(Context c) {
        return c.getFilesDir();
    }

    public static File getFile(Context context, String fileName) {
        return new File(getAppFilesDir(context), fileName);
    }

    public static LoadResult load(Context context, ClientConfig clientConfig,
                                String fileName) {
        return loadInternal(context, clientConfig, fileName, false);
    }

    public static LoadResult loadForced(Context context,
                                      ClientConfig clientConfig, String fileName) {
        return loadInternal(context, clientConfig, fileName, true);
    }

    private static LoadResult loadInternal(final Context context,
                                         ClientConfig clientConfig, final String fileName, final boolean forced) {
        // Starts as null and is read as soon as execute returns. The caller therefore gets
        // whatever LoadTask stored by then, or null if nothing was stored.
        final AtomicReference result
                = new AtomicReference(null);
        clientConfig.getLogger().execute(new LoadTask(context, fileName, result,
                forced));
        return (LoadResult) result.get();
    }

    static {
        TAG = FileAndLoader.class.getSimpleName();
    }
}
