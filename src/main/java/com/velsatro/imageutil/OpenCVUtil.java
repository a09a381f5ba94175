/*
 * Finds a small bitmap inside a larger one through a native routine from the opencvutil library,
 * and turns the returned top-left point into a rectangle the size of the small image.
 */
package com.velsatro.imageutil;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;

public class OpenCVUtil {
    static {
        System.loadLibrary("opencvutil");
    }

    public static native Point JNISIFTMatching(Bitmap image1, Bitmap image2, int matchThreshold);

    /**
     * A null point means no match and yields null. For example, point (40,25) with a 100x50 small
     * image gives Rect(40,25,140,75).
     */
    public static Rect matchRegion(Bitmap largeImage, Bitmap smallImage, int matchThreshold) {
        Point point = JNISIFTMatching(largeImage, smallImage, matchThreshold);
        if (point == null) {
            return null;
        } else {
            return new Rect(point.x, point.y, point.x + smallImage.getWidth(), point.y + smallImage.getHeight());
        }
    }

}
