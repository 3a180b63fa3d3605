package com.apptimize;

import android.graphics.drawable.Drawable;

import java.net.URI;

// a drawable property value: a drawable, or the URI of an image that a DrawableProvider serves
public class ViewType {
    private final Drawable drawable;
    private final URI uri;
    private DrawableProvider provider;

    public ViewType(Drawable drawable, URI uri) {
        this.drawable = drawable;
        this.uri = uri;
    }

    static ViewType fromDrawable(Drawable drawable) {
        return new ViewType(drawable, null);
    }

    void setProvider(DrawableProvider provider) {
        this.provider = provider;
    }

    Drawable merge(ViewType old) {
        if (uri != null) {
            return old.provider.getDrawable(uri);
        }
        return drawable != null ? drawable : old.drawable;
    }
}
