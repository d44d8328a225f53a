/*
 * Receives the bitmap holding a segmented nail image once it exists.
 */
package com.raldevel.glamarcore.utils.callbacks;

import android.graphics.Bitmap;

public interface NailSegmentedCallBack {
    void segmentedNailImage(Bitmap nailBitmap);
}
