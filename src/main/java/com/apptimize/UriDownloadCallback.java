/*
 * Holds the image loader it was created with and serves as a Runnable.
 */
package com.apptimize;

// completion of a single image download requested by URI; nothing waits on it
class UriDownloadCallback implements Runnable {
    final ImageLoader loader;

    UriDownloadCallback(ImageLoader loader) {
        this.loader = loader;
    }

    @Override
    public void run() {
    }
}
