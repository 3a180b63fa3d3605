/*
 * Maps drawables and URIs both ways, sets a drawable and exposes the Resources in use.
 */
package com.apptimize;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import java.net.URI;

public interface DrawableProvider {
    void setDrawable(Drawable drawable);

    URI getUri(Drawable drawable);

    Drawable getDrawable(URI uri);

    Resources getResources();
}
