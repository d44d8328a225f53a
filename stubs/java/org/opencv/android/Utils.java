// Stand-in for OpenCV's Android Utils (the real one needs Android-only native libraries): copies
// pixels between a Bitmap and the Mat stand-in. Not the real library.
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.Mat;

public class Utils {

    /**
     * mat becomes a copy of the bitmap's pixels, at the bitmap's size.
     */
    public static void bitmapToMat(Bitmap bitmap, Mat mat) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        mat.setPixels(height, width, pixels);
    }

    /**
     * Writes the mat's pixels into the bitmap, which must be mutable and of the mat's size.
     */
    public static void matToBitmap(Mat mat, Bitmap bitmap) {
        bitmap.setPixels(mat.getPixels(), 0, mat.cols(), 0, 0, mat.cols(), mat.rows());
    }
}
