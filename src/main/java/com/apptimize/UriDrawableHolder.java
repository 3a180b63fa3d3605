/*
 * Drawable provider that returns the same 1x1 ALPHA_8 placeholder drawable for every URI requested
 * and records each requested URI. Callers can later read a copy of that list or clear it, and the
 * list is guarded by the instance lock. setDrawable and getUri are not supported and throw
 * UnsupportedOperationException.
 */
package com.apptimize;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

class UriDrawableHolder implements DrawableProvider {
    private BitmapDrawable drawable;
    final ImageLoader imageLoader;
    private Bitmap placeholderBitmap;
    private List<URI> urls;

    UriDrawableHolder(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
        this.urls = new ArrayList();
        // The placeholder is made once, and getDrawable always returns the same BitmapDrawable, so
        // a change made to it is seen by every caller.
        this.placeholderBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);
        // getResources reads imageLoader, so that field has to be assigned before this line, as it
        // is above.
        this.drawable = new BitmapDrawable(getResources(), this.placeholderBitmap);
    }

    public synchronized void clearUrls() {
        this.urls.clear();
    }

    public synchronized List<URI> getUrls() {
        // Returns a copy, so callers can iterate over it while getDrawable keeps adding URIs.
        return new ArrayList(this.urls);
    }

    @Override
    public void setDrawable(Drawable val) {
        throw new UnsupportedOperationException();
    }

    @Override
    public URI getUri(Drawable drawable) {
        throw new UnsupportedOperationException();
    }

    @Override
    public synchronized Drawable getDrawable(URI uri) {
        // Duplicates are kept: requesting the same URI twice records it twice.
        this.urls.add(uri);
        return this.drawable;
    }

    @Override
    public Resources getResources() {
        return this.imageLoader.getResources();
    }
}
