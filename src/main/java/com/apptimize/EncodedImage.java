/*
 * A holder with public mutable fields for an image's encoded bytes, crop rectangle, scale and blur
 * flag, plus one static toggle.
 */
package com.apptimize;

import android.graphics.Rect;

import java.io.ByteArrayOutputStream;

// a JPEG-encoded screenshot (or the changed region of one) with its scale
public class EncodedImage {
    static boolean logToggle;

    public ByteArrayOutputStream jpeg;
    public Rect crop;
    public double scale;
    public boolean blur;
}
