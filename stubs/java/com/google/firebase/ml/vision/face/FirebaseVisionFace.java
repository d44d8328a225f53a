// Stand-in for the Firebase ML Kit vision library: a detected face, its bounding box and its
// contours. Not the real library.
package com.google.firebase.ml.vision.face;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.Map;

public class FirebaseVisionFace {

    private final Rect boundingBox;
    private final Map<Integer, FirebaseVisionFaceContour> contours;

    public FirebaseVisionFace(Rect boundingBox, Map<Integer, FirebaseVisionFaceContour> contours) {
        this.boundingBox = boundingBox;
        this.contours = contours;
    }

    public Rect getBoundingBox() {
        return boundingBox;
    }

    /**
     * A contour the face does not carry comes back with no points.
     */
    public FirebaseVisionFaceContour getContour(int contourType) {
        FirebaseVisionFaceContour contour = contours.get(contourType);
        if (contour == null) {
            return new FirebaseVisionFaceContour(new ArrayList<>());
        }
        return contour;
    }
}
