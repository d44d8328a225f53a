// Stand-in for the Firebase ML Kit vision library: the face detector's options. Only the contour
// mode changes what the stand-in detector reports. Not the real library.
package com.google.firebase.ml.vision.face;

public class FirebaseVisionFaceDetectorOptions {

    /**
     * Contour mode in which faces carry all their contours.
     */
    public static final int ALL_CONTOURS = 2;

    private final int contourMode;

    private FirebaseVisionFaceDetectorOptions(int contourMode) {
        this.contourMode = contourMode;
    }

    public int getContourMode() {
        return contourMode;
    }

    public static class Builder {

        private int contourMode = 1;

        /**
         * Fast or accurate; the stand-in detector works the same way for both.
         */
        public Builder setPerformanceMode(int performanceMode) {
            return this;
        }

        public Builder setContourMode(int contourMode) {
            this.contourMode = contourMode;
            return this;
        }

        public FirebaseVisionFaceDetectorOptions build() {
            return new FirebaseVisionFaceDetectorOptions(contourMode);
        }
    }
}
