/*
 * Adapts a Drawable-valued view property to ViewType values. The view class and method come
 * straight from the wrapped delegate, and reads wrap the delegate's Drawable through
 * ViewType.fromDrawable. A write first reads the current value, gives it the DrawableProvider,
 * merges the new props with it and passes the result to the delegate.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;
import android.view.View;

import java.lang.reflect.Method;

public class ViewPropertyAdapter<V extends View> implements ViewProperty<ViewType, V> {
    private final static String TAG = ViewPropertyAdapter.class.getSimpleName();

    private DrawableProvider binding;
    private ViewProperty<Drawable, V> drawableDelegate;

    public ViewPropertyAdapter(DrawableProvider binding, ViewProperty<Drawable, V> drawableDelegate) {
        this.binding = binding;
        this.drawableDelegate = drawableDelegate;
    }

    @Override
    public Class<V> getViewClass() {
        return drawableDelegate.getViewClass();
    }

    @Override
    public Method getMethod() throws NoSuchMethodException {
        return drawableDelegate.getMethod();
    }

    @Override
    public void applyTo(V view, ViewType props) {
        final ViewType old = readValue(view);
        old.setProvider(binding);

        drawableDelegate.applyTo(view, props.merge(old));
    }

    @Override
    public ViewType readValue(V view) {
        return ViewType.fromDrawable(drawableDelegate.readValue(view));
    }

}
