/*
 * Turns a Bitmap into a JPEG-encoded image scaled so that its longest side is about 700 pixels.
 * Each EncodedImage records the scale, the crop rectangle and a blur flag. One path encodes the
 * whole scaled frame. The other asks a BitmapDiffer for a changed region and encodes only that
 * region.
 */
package com.apptimize;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.io.ByteArrayOutputStream;

public class ImageCompressor {

    private BitmapDiffer cropper;
    private ParentRef handle;

    public ImageCompressor(ParentRef handle) {
        this.handle = handle;
        cropper = new BitmapDiffer();
    }

    /**
     * Can scale up as well as down. A 1400×700 bitmap gives 0.5, and a 350×200 bitmap gives 2.0.
     */
    private double computeScale(Bitmap bitmap) {
        return 700.0 / Math.max(bitmap.getWidth(), bitmap.getHeight());
    }

    private Bitmap scaleBitmap(Bitmap bitmap, double scale) {
        // Adding 0.5 before the int cast rounds to the nearest pixel. For example, 1001 × 0.5 =
        // 500.5 becomes 501.
        return Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * scale + 0.5), (int) (bitmap.getHeight() * scale + 0.5), true);
    }

    private EncodedImage encodeJpeg(Bitmap bitmap, double scale, Rect crop, boolean blur, int quality) {

        ByteArrayOutputStream jpegStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, jpegStream);
        EncodedImage result = new EncodedImage();
        result.jpeg = jpegStream;
        result.crop = crop;
        result.scale = scale;
        result.blur = blur;
        return result;
    }

    public EncodedImage compressWithQuality(Bitmap bitmap, boolean encrypted) {
        boolean toggle = EncodedImage.logToggle;
        final double scale = computeScale(bitmap);
        // Uses quality 30 when encrypted is true and 80 otherwise.
        final int quality = encrypted ? 30 : 80;

        final Bitmap scaledBitmap = scaleBitmap(bitmap, scale);

        // The crop is the full scaled frame and blur is set, so callers can tell this result apart
        // from a cropped one.
        EncodedImage result = encodeJpeg(scaledBitmap,
                scale,
                new Rect(0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight()),
                true,
                quality);

        if (toggle)
            Logger.forceLog=!Logger.forceLog;
        return result;
    }

    public EncodedImage compressCropped(Bitmap bitmap) {

        double scale = computeScale(bitmap);

        Bitmap scaledBitmap = scaleBitmap(bitmap, scale);

        //Compute the diff
        Rect cropRegion = cropper.diff(scaledBitmap);

        // When the differ returns no region, nothing is encoded and the caller gets null.
        if (cropRegion == null)
            return null;

        //Crop bitmap
        Bitmap croppedBitmap = cropBitmap(scaledBitmap, cropRegion);
        // Uses a fixed quality of 80 with blur off. The crop rectangle is in scaled coordinates.
        return encodeJpeg(croppedBitmap,
                scale,
                cropRegion,
                false,
                80);
    }

    private Bitmap cropBitmap(Bitmap bitmap, Rect rect) {
        // Converts the Rect's edges into an origin plus width and height, as createBitmap expects.
        return Bitmap.createBitmap(bitmap,
                rect.left,
                rect.top,
                rect.right - rect.left,
                rect.bottom - rect.top);
    }


}
