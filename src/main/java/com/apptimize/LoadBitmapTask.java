/*
 * Defers a bitmap load to whatever thread runs it, calling the loader's loadInternal with the URI
 * and batch number it captured.
 */
package com.apptimize;

import java.net.URI;

class LoadBitmapTask implements Runnable {
    private final BitmapLoader loader;
    private final URI uri;
    private final int batch;

    LoadBitmapTask(BitmapLoader loader, URI uri, int batch) {
        this.loader = loader;
        this.uri = uri;
        this.batch = batch;
    }

    @Override
    public void run() {
        loader.loadInternal(uri, batch);
    }
}
