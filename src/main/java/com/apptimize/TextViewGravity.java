package com.apptimize;

import android.widget.TextView;

/**
 * Appliers that set part of the gravity of a
 * {@link android.widget.TextView} and subclasses.
 */
public abstract class TextViewGravity implements ViewProperty<Integer, TextView> {

    public final static TextViewGravity horizontal = new TextGravityAccessor();

    public final static TextViewGravity vertical = new EndAlignedGravity();

    // Replaces the bits of the view's gravity selected by mask.
    static void applyGravity(TextView view, int gravity, int mask) {
        gravity = view.getGravity() & ~mask | gravity & mask;
        view.setGravity(gravity);
    }

}
