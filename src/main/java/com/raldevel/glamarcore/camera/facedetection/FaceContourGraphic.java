package com.raldevel.glamarcore.camera.facedetection;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.google.firebase.ml.vision.common.FirebaseVisionPoint;
import com.google.firebase.ml.vision.face.FirebaseVisionFace;
import com.google.firebase.ml.vision.face.FirebaseVisionFaceContour;
import com.raldevel.glamarcore.camera.common.GraphicOverlay;

import java.util.List;

/**
 * One detected face: its contour points, drawn as dots on the overlay, and read out per axis for
 * the makeup renderer.
 */
public class FaceContourGraphic extends GraphicOverlay.Graphic {

    private static final float POINT_RADIUS = 3.0f;

    private final FirebaseVisionFace face;
    private final Paint pointPaint;

    public FaceContourGraphic(GraphicOverlay overlay, FirebaseVisionFace face) {
        super(overlay);
        this.face = face;
        pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        pointPaint.setColor(Color.WHITE);
    }

    /**
     * Returns one coordinate of every point of the given contour of the face, in order: the x
     * values for axis 'x', the y values for any other axis. The detector ran on the upright frame
     * bitmap, so the values are pixels of that bitmap, the one the processor receives; height and
     * width are the frame's size as the caller has it, and the points need no change for it.
     * ALL_POINTS (1) gives 131 values, FACE (2) 36, each eye (7, 8) 16.
     */
    public float[] getContourCoordinateArray(FirebaseVisionFace face, int contourType, char axis, int height,
                                             int width) {
        List<FirebaseVisionPoint> points = face.getContour(contourType).getPoints();
        float[] coordinates = new float[points.size()];
        for (int i = 0; i < points.size(); i++) {
            FirebaseVisionPoint point = points.get(i);
            coordinates[i] = axis == 'x' ? point.getX() : point.getY();
        }
        return coordinates;
    }

    @Override
    public void draw(Canvas canvas) {
        for (FirebaseVisionPoint point : face.getContour(FirebaseVisionFaceContour.ALL_POINTS).getPoints()) {
            canvas.drawCircle(scaleX(point.getX()), scaleY(point.getY()), POINT_RADIUS, pointPaint);
        }
    }
}
