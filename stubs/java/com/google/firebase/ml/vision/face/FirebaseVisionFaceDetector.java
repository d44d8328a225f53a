// Stand-in for the Firebase ML Kit vision library: a face detector without a model. A picture that
// is all one colour has no face; any other picture has one face, whose contours are a fixed
// template of a face seen from the front, scaled to the picture. Not the real library.
package com.google.firebase.ml.vision.face;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.google.firebase.ml.vision.common.FirebaseVisionPoint;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The template lives in a face box: left at 25% and top at 22% of the picture, 50% of its width
 * wide and 56% of its height high. Positions below are fractions (u across, v down) of that box;
 * x grows to the right and y downwards, as in the picture. The subject's left side is on the
 * picture's right.
 * <ul>
 * <li>FACE, 36 points: an ellipse filling the box, from the top centre (point 0) round
 * anticlockwise on screen: point 9 is the leftmost, 18 the chin, 27 the rightmost.</li>
 * <li>Eyebrows, 5 points each edge, left to right, arched: LEFT (subject's) u 0.57 to 0.85,
 * RIGHT u 0.15 to 0.43; top edge v 0.27, bottom edge v 0.30, both raised 0.03 in the middle.</li>
 * <li>Eyes, 16 points: ellipses of half-width 0.10 and half-height 0.018 around (0.70, 0.40) for
 * LEFT_EYE and (0.30, 0.40) for RIGHT_EYE, from the right corner (point 0) anticlockwise on
 * screen: 4 the top, 8 the left corner, 12 the bottom.</li>
 * <li>Lips, left to right, across u 0.33 to 0.67 (t = 0 at the left corner, 1 at the right):
 * the closed mouth line at v = 0.80 + 0.004 sin(πt); UPPER_LIP_TOP, 11 points at t = k/10,
 * corners included, 0.04 sin(πt) above the mouth line, less a 0.006 dip at the centre;
 * UPPER_LIP_BOTTOM, 9 points at t = (k+1)/10, on the mouth line; LOWER_LIP_TOP, 9 points, 0.002
 * sin(πt) below it; LOWER_LIP_BOTTOM, 9 points, 0.06 sin(πt) below it.</li>
 * <li>NOSE_BRIDGE (0.5, 0.42), (0.5, 0.55); NOSE_BOTTOM (0.42, 0.63), (0.5, 0.65), (0.58, 0.63).</li>
 * </ul>
 * ALL_POINTS is FACE 0-35, LEFT_EYEBROW_TOP 36-40, LEFT_EYEBROW_BOTTOM 41-45, RIGHT_EYEBROW_TOP
 * 46-50, RIGHT_EYEBROW_BOTTOM 51-55, LEFT_EYE 56-71, RIGHT_EYE 72-87, UPPER_LIP_TOP 88-98,
 * UPPER_LIP_BOTTOM 99-107, LOWER_LIP_TOP 108-116, LOWER_LIP_BOTTOM 117-125, NOSE_BRIDGE 126-127,
 * NOSE_BOTTOM 128-130. In a 480 x 640 picture the face is 240 px wide and the upper lip about
 * 12 px thick.
 */
public class FirebaseVisionFaceDetector implements Closeable {

    private static final float BOX_LEFT = 0.25f;
    private static final float BOX_TOP = 0.22f;
    private static final float BOX_WIDTH = 0.5f;
    private static final float BOX_HEIGHT = 0.56f;

    private final FirebaseVisionFaceDetectorOptions options;
    private volatile boolean closed;

    public FirebaseVisionFaceDetector(FirebaseVisionFaceDetectorOptions options) {
        this.options = options;
    }

    /**
     * Detects on the calling thread; the task is complete when it is returned. Faces carry their
     * contours only when the options ask for all contours. After close the task fails.
     */
    public Task<List<FirebaseVisionFace>> detectInImage(FirebaseVisionImage image) {
        if (closed) {
            return Tasks.forException(new IllegalStateException("The face detector is closed"));
        }
        Bitmap bitmap = image.getBitmap();
        List<FirebaseVisionFace> faces = new ArrayList<>();
        if (!isOneColour(bitmap)) {
            faces.add(templateFace(bitmap.getWidth(), bitmap.getHeight()));
        }
        return Tasks.forResult(faces);
    }

    @Override
    public void close() throws IOException {
        closed = true;
    }

    private static boolean isOneColour(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int pixel : pixels) {
            if (pixel != pixels[0]) {
                return false;
            }
        }
        return true;
    }

    private FirebaseVisionFace templateFace(int width, int height) {
        float left = BOX_LEFT * width;
        float top = BOX_TOP * height;
        float boxWidth = BOX_WIDTH * width;
        float boxHeight = BOX_HEIGHT * height;
        Rect boundingBox = new Rect(Math.round(left), Math.round(top), Math.round(left + boxWidth),
                Math.round(top + boxHeight));

        Map<Integer, FirebaseVisionFaceContour> contours = new HashMap<>();
        if (options.getContourMode() == FirebaseVisionFaceDetectorOptions.ALL_CONTOURS) {
            Box box = new Box(left, top, boxWidth, boxHeight);
            List<FirebaseVisionPoint> allPoints = new ArrayList<>();
            for (int type = FirebaseVisionFaceContour.FACE; type <= FirebaseVisionFaceContour.NOSE_BOTTOM; type++) {
                List<FirebaseVisionPoint> points = templateContour(type, box);
                contours.put(type, new FirebaseVisionFaceContour(points));
                allPoints.addAll(points);
            }
            contours.put(FirebaseVisionFaceContour.ALL_POINTS, new FirebaseVisionFaceContour(allPoints));
        }
        return new FirebaseVisionFace(boundingBox, contours);
    }

    private static List<FirebaseVisionPoint> templateContour(int type, Box box) {
        List<FirebaseVisionPoint> points = new ArrayList<>();
        switch (type) {
            case FirebaseVisionFaceContour.FACE:
                for (int i = 0; i < 36; i++) {
                    double angle = 2 * Math.PI * i / 36;
                    points.add(box.point(0.5 - 0.5 * Math.sin(angle), 0.5 - 0.5 * Math.cos(angle)));
                }
                break;
            case FirebaseVisionFaceContour.LEFT_EYEBROW_TOP:
                addBrow(points, box, 0.57, 0.85, 0.27);
                break;
            case FirebaseVisionFaceContour.LEFT_EYEBROW_BOTTOM:
                addBrow(points, box, 0.57, 0.85, 0.30);
                break;
            case FirebaseVisionFaceContour.RIGHT_EYEBROW_TOP:
                addBrow(points, box, 0.15, 0.43, 0.27);
                break;
            case FirebaseVisionFaceContour.RIGHT_EYEBROW_BOTTOM:
                addBrow(points, box, 0.15, 0.43, 0.30);
                break;
            case FirebaseVisionFaceContour.LEFT_EYE:
                addEye(points, box, 0.70, 0.40);
                break;
            case FirebaseVisionFaceContour.RIGHT_EYE:
                addEye(points, box, 0.30, 0.40);
                break;
            case FirebaseVisionFaceContour.UPPER_LIP_TOP:
                for (int k = 0; k <= 10; k++) {
                    double t = k / 10.0;
                    double dip = 0.006 * Math.exp(-Math.pow((t - 0.5) / 0.1, 2));
                    points.add(lipPoint(box, t, -0.04 * Math.sin(Math.PI * t) + dip));
                }
                break;
            case FirebaseVisionFaceContour.UPPER_LIP_BOTTOM:
                addInnerLip(points, box, 0);
                break;
            case FirebaseVisionFaceContour.LOWER_LIP_TOP:
                addInnerLip(points, box, 0.002);
                break;
            case FirebaseVisionFaceContour.LOWER_LIP_BOTTOM:
                addInnerLip(points, box, 0.06);
                break;
            case FirebaseVisionFaceContour.NOSE_BRIDGE:
                points.add(box.point(0.5, 0.42));
                points.add(box.point(0.5, 0.55));
                break;
            case FirebaseVisionFaceContour.NOSE_BOTTOM:
                points.add(box.point(0.42, 0.63));
                points.add(box.point(0.5, 0.65));
                points.add(box.point(0.58, 0.63));
                break;
        }
        return points;
    }

    private static void addBrow(List<FirebaseVisionPoint> points, Box box, double fromU, double toU, double v) {
        for (int k = 0; k < 5; k++) {
            double t = k / 4.0;
            points.add(box.point(fromU + (toU - fromU) * t, v - 0.03 * Math.sin(Math.PI * t)));
        }
    }

    private static void addEye(List<FirebaseVisionPoint> points, Box box, double centreU, double centreV) {
        for (int i = 0; i < 16; i++) {
            double angle = 2 * Math.PI * i / 16;
            points.add(box.point(centreU + 0.10 * Math.cos(angle), centreV - 0.018 * Math.sin(angle)));
        }
    }

    /**
     * The nine points between the mouth corners, the given depth times sin(πt) below the mouth
     * line.
     */
    private static void addInnerLip(List<FirebaseVisionPoint> points, Box box, double depth) {
        for (int k = 0; k < 9; k++) {
            double t = (k + 1) / 10.0;
            points.add(lipPoint(box, t, depth * Math.sin(Math.PI * t)));
        }
    }

    /**
     * A point at t across the mouth (0 the left corner, 1 the right), offset below the mouth line.
     */
    private static FirebaseVisionPoint lipPoint(Box box, double t, double offsetBelowMouthLine) {
        double mouthLine = 0.80 + 0.004 * Math.sin(Math.PI * t);
        return box.point(0.33 + 0.34 * t, mouthLine + offsetBelowMouthLine);
    }

    /**
     * Maps fractions of the face box to picture pixels.
     */
    private static class Box {
        final float left;
        final float top;
        final float width;
        final float height;

        Box(float left, float top, float width, float height) {
            this.left = left;
            this.top = top;
            this.width = width;
            this.height = height;
        }

        FirebaseVisionPoint point(double u, double v) {
            return new FirebaseVisionPoint((float) (left + u * width), (float) (top + v * height));
        }
    }
}
