// Stand-in for the Firebase ML Kit vision library: the picture handed to a detector, kept as the
// bitmap it was made from. Not the real library.
package com.google.firebase.ml.vision.common;

import android.graphics.Bitmap;

public class FirebaseVisionImage {

    private final Bitmap bitmap;

    private FirebaseVisionImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * The bitmap must be upright; detectors report positions in its pixels.
     */
    public static FirebaseVisionImage fromBitmap(Bitmap bitmap) {
        return new FirebaseVisionImage(bitmap);
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
