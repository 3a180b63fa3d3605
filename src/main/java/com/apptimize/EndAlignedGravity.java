/*
 * Reads and writes only the vertical bits of a TextView's gravity, passing VERTICAL_GRAVITY_MASK
 * to applyGravity so the horizontal bits are left to it.
 */
package com.apptimize;

import android.view.Gravity;
import android.widget.TextView;

import java.lang.reflect.Method;

// the vertical part of a TextView's gravity
class EndAlignedGravity extends TextViewGravity {
    @Override
    public Class<TextView> getViewClass() {
        return TextView.class;
    }

    @Override
    public Method getMethod() throws NoSuchMethodException {
        return horizontal.getMethod();
    }

    @Override
    public void applyTo(TextView view, Integer gravity) {
        applyGravity(view, gravity, Gravity.VERTICAL_GRAVITY_MASK);
    }

    @Override
    public Integer readValue(TextView view) {
        // E.g. Gravity.CENTER, 0x11, masked with 0x70 gives 0x10, which is CENTER_VERTICAL; the
        // horizontal bits are dropped.
        return view.getGravity() & Gravity.VERTICAL_GRAVITY_MASK;
    }
}
