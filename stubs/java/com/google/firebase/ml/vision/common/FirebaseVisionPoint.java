// Stand-in for the Firebase ML Kit vision library: a point found by a detector, in pixels of the
// picture it ran on. Not the real library.
package com.google.firebase.ml.vision.common;

public class FirebaseVisionPoint {

    private final Float x;
    private final Float y;

    public FirebaseVisionPoint(Float x, Float y) {
        this.x = x;
        this.y = y;
    }

    public Float getX() {
        return x;
    }

    public Float getY() {
        return y;
    }
}
