/*
 * Deletes files in the loader's cache directory that the loader wrote but that no longer match any
 * needed URI.
 */
package com.apptimize;

import java.io.File;
import java.net.URI;
import java.util.HashSet;
import java.util.Set;

/**
 * An unused file collector
 */
class UnusedFileCleaner implements Runnable {
    final BitmapLoader loader;
    final Set neededUris;

    UnusedFileCleaner(BitmapLoader loader, Set neededUris) {
        this.loader = loader;
        this.neededUris = neededUris;
    }

    @Override
    public void run() {
        Set<String> neededFileNames = new HashSet<>();
        // Needed URIs are mapped to file names so they can be compared with directory entries by
        // name.
        for (URI neededUri : ((Set<URI>) neededUris)) {
            neededFileNames.add(loader.fileNameFor(neededUri));
        }

        File cacheDir = BitmapLoader.getCacheDir(loader.context);
        for (File maybe : cacheDir.listFiles()) {
            // Files the loader has not recorded as written are left alone, even when they are not
            // needed.
            if (loader.written.contains(maybe.getName()) && !neededFileNames.contains(maybe.getName())) {
                maybe.delete();
            }
        }
    }
}
