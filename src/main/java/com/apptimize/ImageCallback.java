/*
 * Relays a decoded bitmap, with its uri and batch number, straight to its ImageLoader.
 */
package com.apptimize;

import android.graphics.Bitmap;

import java.net.URI;

class ImageCallback {
    private final ImageLoader loader;

    ImageCallback(ImageLoader loader) {
        this.loader = loader;
    }

    void onBitmapLoaded(URI uri, Bitmap bitmap, int batch) {
        loader.onBitmapLoaded(uri, bitmap, batch);
    }
}
