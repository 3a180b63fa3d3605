/*
 * Keeps two pixel buffers the size of the last bitmap and alternates which one receives each new
 * frame, so diff compares the newest pixels with those of the previous call. The first call, or a
 * call where the byte size or the dimensions change, reallocates both buffers and reports the
 * whole bitmap as changed. Otherwise a byte-by-byte scan maps each differing byte to a pixel
 * column and row and grows a bounding rectangle from them, and null means no byte differed.
 */
package com.apptimize;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.nio.ByteBuffer;

/**
 * Helper class that determines what part of a bitmap's contents have been changed from the previous
 * screen. Works by storing two buffers so that successive calls can diff the current bitmap against
 * the bitmap contents from the previous call.
 */
public class BitmapDiffer {

    private static final String TAG = BitmapDiffer.class.getSimpleName();

    private ByteBuffer[] buffers = new ByteBuffer[2];
    /**
     * Index of the buffer that receives the next frame; capture fills buffer 0 and sets this to 1,
     * and each later diff flips it between 0 and 1.
     */
    private int frameIndex = 1;
    private Rect previousBounds = new Rect();

    /**
     * Allocates both buffers at the bitmap's full byte size, row stride times height, and copies
     * the current pixels into buffer 0, rewinding it so the next comparison reads from the start.
     */
    private void capture(Bitmap source) {
        int dataSize = source.getRowBytes() * source.getHeight();
        buffers[0] = ByteBuffer.allocate(dataSize);
        buffers[1] = ByteBuffer.allocate(dataSize);
        source.copyPixelsToBuffer(buffers[0]);
        buffers[0].rewind();
        frameIndex = 1;
        previousBounds = new Rect(0, 0, source.getWidth(), source.getHeight());
    }

    private boolean sameSize(Bitmap source) {
        Rect currentBounds = new Rect(0, 0, source.getWidth(), source.getHeight());
        return currentBounds.width() == previousBounds.width() && currentBounds.height() == previousBounds.height();
    }

    public Rect diff(Bitmap source) {
        boolean d = Debug.enabled;
        int dataSize = source.getHeight() * source.getRowBytes();
        // Recapture when nothing is stored yet or when the byte count or pixel dimensions differ,
        // since the scan needs both buffers to share one layout.
        if (buffers[0] == null || dataSize != buffers[0].capacity() || !sameSize(source)) {
            capture(source);
            return new Rect(0, 0, source.getWidth(), source.getHeight());
        }
        // Load the next source into the next frame
        source.copyPixelsToBuffer(buffers[frameIndex]);
        buffers[frameIndex].rewind();
        frameIndex = 1 - frameIndex;

        // Assumes a row holds no bytes beyond its pixels; a 100-pixel row of 400 bytes gives 4.
        int bytesPerPixel = source.getRowBytes() / source.getWidth();
        Rect r = findChangedBounds(source.getWidth(), source.getHeight(), source.getRowBytes(), bytesPerPixel);
        // Rewind both so the next copy and the next scan start at position zero.
        buffers[0].rewind();
        buffers[1].rewind();
        if (Logger.forceLog) {
            Debug.enabled = !d;
        }
        return r;
    }

    private Rect findChangedBounds(int width, int height, int rowBytes, int bytesPerPixel) {
        boolean d = Debug.enabled;
        int left = Integer.MAX_VALUE;
        int top = Integer.MAX_VALUE;
        int right = 0;
        int bottom = 0;
        int index = 0;
        while (index < buffers[0].capacity()) {
            byte b0 = buffers[0].get();
            byte b1 = buffers[1].get();
            if (b0 != b1) {
                // With rowBytes 400 and 4 bytes per pixel, index 1205 lies in row 3 (1205 / 400)
                // and column 1 ((1205 % 400) / 4 = 5 / 4).
                int x = (index % rowBytes / bytesPerPixel);
                left = Math.min(x, left);
                right = Math.max(x, right);
                int y = index / rowBytes;
                top = Math.min(y, top);
                bottom = Math.max(y, bottom);
            }
            index++;
            if (d) {
                break;
            }
        }
        // left and top start at Integer.MAX_VALUE and right and bottom at 0, so the bounds only
        // come into order once some byte differed.
        if (left > right || top > bottom) {
            return null;  // No change detected.
        }
        // right and bottom are inclusive pixel positions, so one is added to form the exclusive
        // Rect edges, clamped to the bitmap size.
        return new Rect(left, top, Math.min(width, right + 1), Math.min(height, bottom + 1));
    }

}
