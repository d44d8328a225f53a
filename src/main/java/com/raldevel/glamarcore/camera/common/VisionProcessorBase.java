package com.raldevel.glamarcore.camera.common;

import android.graphics.Bitmap;

import com.google.android.gms.tasks.Task;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.raldevel.glamarcore.utils.callbacks.PreviewCallback;

import java.nio.ByteBuffer;

/**
 * Base of the frame processors. A frame becomes an upright bitmap, the subclass's detector runs
 * on it, and the result comes back through onSuccess (or onFailure) on the main thread, where
 * the detector's task delivers it.
 *
 * A still picture handed to process(Bitmap, GraphicOverlay) puts the processor in still mode:
 * camera frames are then ignored, and reprocessStillImage runs the picture again, until
 * switchToCameraPreview returns to the camera frames.
 *
 * @param <T> the detector's result
 */
public abstract class VisionProcessorBase<T> {

    /**
     * Frames the subclass has dropped so far; the camera source sets it back to 0 when it starts a
     * preview or is given this processor.
     */
    public int numberOfFramesSkipped;
    /**
     * Whether previewCallback has been told that the preview started; cleared when the camera
     * source hands over a new callback.
     */
    public boolean previewStarted;
    /**
     * Told once, by the subclass, when the first processed frame is shown.
     */
    public PreviewCallback previewCallback;

    /**
     * The still picture being shown, or null while camera frames are processed.
     */
    private volatile Bitmap stillImage;

    /**
     * Processes one NV21 camera frame, unless a still picture is being shown.
     */
    public void process(ByteBuffer data, FrameMetadata frameMetadata, GraphicOverlay graphicOverlay) {
        if (stillImage != null) {
            return;
        }
        Bitmap bitmap = BitmapUtils.getBitmap(data, frameMetadata);
        detectInVisionImage(bitmap, frameMetadata, graphicOverlay);
    }

    /**
     * Shows a still picture: it is processed now, and camera frames are ignored from here on.
     */
    public void process(Bitmap bitmap, GraphicOverlay graphicOverlay) {
        stillImage = bitmap;
        detectInVisionImage(bitmap, stillImageMetadata(bitmap), graphicOverlay);
    }

    /**
     * Runs the still picture again, for instance after the filter or its colour changed. Does
     * nothing while camera frames are processed.
     */
    public void reprocessStillImage(GraphicOverlay graphicOverlay) {
        Bitmap bitmap = stillImage;
        if (bitmap == null) {
            return;
        }
        detectInVisionImage(bitmap, stillImageMetadata(bitmap), graphicOverlay);
    }

    /**
     * Leaves still mode, so camera frames are processed again.
     */
    public void switchToCameraPreview() {
        stillImage = null;
    }

    private FrameMetadata stillImageMetadata(Bitmap bitmap) {
        return new FrameMetadata.Builder()
                .setWidth(bitmap.getWidth())
                .setHeight(bitmap.getHeight())
                .setRotation(0)
                .build();
    }

    private void detectInVisionImage(final Bitmap bitmap, final FrameMetadata metadata,
                                     final GraphicOverlay graphicOverlay) {
        detectInImage(FirebaseVisionImage.fromBitmap(bitmap))
                .addOnSuccessListener(results -> onSuccess(bitmap, results, metadata, graphicOverlay))
                .addOnFailureListener(e -> onFailure(e));
    }

    /**
     * Stops the processor and frees its detector.
     */
    public abstract void stop();

    protected abstract Task<T> detectInImage(FirebaseVisionImage image);

    /**
     * Receives the upright frame bitmap, the detector's result for it, the frame's metadata and
     * the overlay to draw on.
     */
    protected abstract void onSuccess(Bitmap originalCameraImage, T results, FrameMetadata frameMetadata,
                                      GraphicOverlay graphicOverlay);

    protected abstract void onFailure(Exception e);
}
