/*
 * Receives the bitmap produced when a requested photo capture completes.
 */
package com.raldevel.glamarcore.utils.callbacks;

import android.graphics.Bitmap;

public interface ImageCaptureCallback {
    void successfullyCapturedImage(Bitmap bitmap);
}
