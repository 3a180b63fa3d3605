/*
 * Answers drawable and uri lookups from the ImageLoader's two maps, locking on the loader;
 * setDrawable always throws UnsupportedOperationException.
 */
package com.apptimize;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import java.net.URI;

// serves the images that the loader holds
class ImageRequest implements DrawableProvider {
    private final ImageLoader loader;

    ImageRequest(ImageLoader loader) {
        this.loader = loader;
    }

    @Override
    public void setDrawable(Drawable drawable) {
        throw new UnsupportedOperationException();
    }

    @Override
    public URI getUri(Drawable drawable) {
        // Writers of uriByDrawable and bitmapsByUri must hold this same loader monitor for these
        // reads to see their updates.
        synchronized (loader) {
            return loader.uriByDrawable.get(drawable);
        }
    }

    @Override
    public Drawable getDrawable(URI uri) {
        synchronized (loader) {
            return loader.bitmapsByUri.get(uri);
        }
    }

    @Override
    public Resources getResources() {
        return loader.getResources();
    }
}
