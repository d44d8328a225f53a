// Stand-in for the Firebase ML Kit vision library (com.google.firebase.ml.vision): hands out the
// stand-in face detector, which finds one template face in any picture that is not all one colour.
// Not the real library.
package com.google.firebase.ml.vision;

import com.google.firebase.ml.vision.face.FirebaseVisionFaceDetector;
import com.google.firebase.ml.vision.face.FirebaseVisionFaceDetectorOptions;

public class FirebaseVision {

    private static FirebaseVision instance;

    public static synchronized FirebaseVision getInstance() {
        if (instance == null) {
            instance = new FirebaseVision();
        }
        return instance;
    }

    public FirebaseVisionFaceDetector getVisionFaceDetector(FirebaseVisionFaceDetectorOptions options) {
        return new FirebaseVisionFaceDetector(options);
    }
}
