// Stand-in for the Firebase ML Kit vision library: one contour of a detected face: its points in
// order. Not the real library.
package com.google.firebase.ml.vision.face;

import com.google.firebase.ml.vision.common.FirebaseVisionPoint;

import java.util.List;

public class FirebaseVisionFaceContour {

    /**
     * All the contours below, concatenated in this order (131 points).
     */
    public static final int ALL_POINTS = 1;
    public static final int FACE = 2;
    public static final int LEFT_EYEBROW_TOP = 3;
    public static final int LEFT_EYEBROW_BOTTOM = 4;
    public static final int RIGHT_EYEBROW_TOP = 5;
    public static final int RIGHT_EYEBROW_BOTTOM = 6;
    public static final int LEFT_EYE = 7;
    public static final int RIGHT_EYE = 8;
    public static final int UPPER_LIP_TOP = 9;
    public static final int UPPER_LIP_BOTTOM = 10;
    public static final int LOWER_LIP_TOP = 11;
    public static final int LOWER_LIP_BOTTOM = 12;
    public static final int NOSE_BRIDGE = 13;
    public static final int NOSE_BOTTOM = 14;

    private final List<FirebaseVisionPoint> points;

    public FirebaseVisionFaceContour(List<FirebaseVisionPoint> points) {
        this.points = points;
    }

    public List<FirebaseVisionPoint> getPoints() {
        return points;
    }
}
