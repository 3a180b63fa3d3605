/*
 * Holds one drawable value; merge returns it, or the older value's drawable when this one is null.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;

// a drawable property value
public class ViewType {
    final Drawable drawable;

    private ViewType(Drawable drawable) {
        this.drawable = drawable;
    }

    static ViewType fromDrawable(Drawable drawable) {
        return new ViewType(drawable);
    }

    void setProvider(DrawableProvider provider) {
    }

    Drawable merge(ViewType old) {
        return drawable != null ? drawable : old.drawable;
    }
}
