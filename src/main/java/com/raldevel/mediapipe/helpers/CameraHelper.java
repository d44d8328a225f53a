package com.raldevel.mediapipe.helpers;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Size;

import com.raldevel.glamarcore.camera.common.CameraSource;

import java.io.IOException;

/**
 * Opens the camera of the asked facing, previews it into a SurfaceTexture and hands that texture
 * to the camera-started listener. unbindInstances gives the camera back.
 */
public class CameraHelper extends com.google.mediapipe.components.CameraHelper {
    private static final String TAG = "CameraHelper";

    private Camera camera;

    /**
     * The camera's preview size turned upright, as the app's screens are portrait.
     */
    private Size frameSize;

    /**
     * When surfaceTexture is null a new one is made. Like a camera reporting its start, the
     * listener is told later, on the main thread, if the camera is still open then. Without a
     * camera of that facing nothing starts and the listener is not called.
     */
    @Override
    public void startCamera(Activity activity, CameraFacing cameraFacing, SurfaceTexture surfaceTexture) {
        int cameraId = CameraSource.findCamera(cameraFacing == CameraFacing.FRONT
                ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK);
        if (cameraId < 0) {
            Log.e(TAG, "startCamera: no camera facing " + cameraFacing);
            return;
        }
        camera = Camera.open(cameraId);
        Camera.Size previewSize = camera.getParameters().getPreviewSize();
        frameSize = new Size(Math.min(previewSize.width, previewSize.height),
                Math.max(previewSize.width, previewSize.height));

        SurfaceTexture texture = surfaceTexture != null ? surfaceTexture : new SurfaceTexture(0);
        try {
            camera.setPreviewTexture(texture);
        } catch (IOException e) {
            Log.e(TAG, "startCamera: " + e.getMessage());
            unbindInstances();
            return;
        }
        camera.startPreview();
        Camera startedCamera = camera;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (camera == startedCamera && onCameraStartedListener != null) {
                    onCameraStartedListener.onCameraStarted(texture);
                }
            }
        });
    }

    /**
     * The largest size of the camera frame's aspect that fits in the view, e.g. 480x640 frames in
     * a 1080x1920 view give 1080x1440. Before a camera has started, the view size itself.
     */
    @Override
    public Size computeDisplaySizeFromViewSize(Size viewSize) {
        if (frameSize == null) {
            return viewSize;
        }
        float scale = Math.min((float) viewSize.getWidth() / frameSize.getWidth(),
                (float) viewSize.getHeight() / frameSize.getHeight());
        return new Size(Math.round(frameSize.getWidth() * scale), Math.round(frameSize.getHeight() * scale));
    }

    /**
     * Stops the preview and releases the camera, if one is open.
     */
    public void unbindInstances() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
}
