package com.raldevel.ficto.utils.callbacks;

import android.graphics.Bitmap;

public interface ImageCaptureCallback {
    /**
     * Receives the raw frame, with no watermark and nothing saved.
     */
    void capturedImage(Bitmap bitmap);
}
