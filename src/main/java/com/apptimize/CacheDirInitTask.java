package com.apptimize;

/**
 * Runnable wrapper that calls BitmapLoader.ensureCacheDir when it is run.
 */
class CacheDirInitTask implements Runnable {
    private final BitmapLoader loader;

    CacheDirInitTask(BitmapLoader loader) {
        this.loader = loader;
    }

    @Override
    public void run() {
        loader.ensureCacheDir();
    }
}
