/*
 * Guards two URI sets with the instance lock: used decides which files flush keeps, and inProgress
 * lets one thread own each download while the others wait. A downloader calls isInProgress first;
 * on false it fetches, calls store and must then call markComplete, or waiters on that URI block
 * until interrupted; on true it calls awaitCompletion.
 */
package com.apptimize;

import java.net.URI;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

// tracks the cached images in use and the downloads under way
class DiskCache {
    private final ImageLoader loader;
    private final Set<URI> used = new HashSet<>();
    private final Set<URI> inProgress = new HashSet<>();

    DiskCache(ImageLoader loader) {
        this.loader = loader;
    }

    synchronized void touch(URI uri) {
        used.add(uri);
    }

    // the images in use are those of the set fetched last
    synchronized void use(Collection<URI> uris) {
        used.clear();
        used.addAll(uris);
    }

    // removes the cached files of images no longer in use
    synchronized void flush() {
        // The downloader gets a copy, not the live set.
        loader.downloader.deleteUnusedFiles(new HashSet<>(used));
    }

    void store(URI uri, byte[] data) {
        touch(uri);
        // The disk write runs outside the lock, so a slow write does not block other callers.
        loader.downloader.writeToDisk(uri, data);
    }

    // true if another download of uri is under way; else marks this one as under way
    synchronized boolean isInProgress(URI uri) {
        return !inProgress.add(uri);
    }

    synchronized void markComplete(URI uri) {
        inProgress.remove(uri);
        // notifyAll wakes waiters for every URI; each rechecks its own URI in its loop.
        notifyAll();
    }

    synchronized void awaitCompletion(URI uri) {
        while (inProgress.contains(uri)) {
            try {
                wait();
            } catch (InterruptedException e) {
                // An interrupt ends the wait even though the download may still be running.
                return;
            }
        }
    }
}
