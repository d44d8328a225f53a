package com.raldevel.glamarcore.camera.common;

import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.raldevel.glamarcore.utils.callbacks.PreviewCallback;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Opens the camera of the chosen facing, shows its preview on a surface and hands every preview
 * frame, as NV21 bytes with its metadata, to the frame processor. Frames are handled on the thread
 * the camera delivers them on.
 */
public class CameraSource {

    private static final int REQUESTED_PREVIEW_WIDTH = 640;
    private static final int REQUESTED_PREVIEW_HEIGHT = 480;

    private final Activity activity;
    private final GraphicOverlay graphicOverlay;
    private final Object processorLock = new Object();

    private Camera camera;
    /**
     * The front camera until setFacing says otherwise.
     */
    private int facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
    private int previewWidth;
    private int previewHeight;
    private int rotation;
    private VisionProcessorBase<?> frameProcessor;

    public CameraSource(Activity activity, GraphicOverlay graphicOverlay) {
        this.activity = activity;
        this.graphicOverlay = graphicOverlay;
    }

    /**
     * Camera.CameraInfo.CAMERA_FACING_BACK or CAMERA_FACING_FRONT. Takes effect at the next start.
     */
    public synchronized void setFacing(int facing) {
        this.facing = facing;
    }

    /**
     * The size of the frames as the camera delivers them, before they are turned upright.
     */
    public Size getPreviewSize() {
        return new Size(previewWidth, previewHeight);
    }

    /**
     * The clockwise rotation, in degrees, that turns a frame upright.
     */
    public int getRotation() {
        return rotation;
    }

    /**
     * Opens the camera of the current facing and starts its preview on the holder's surface.
     * Does nothing if the camera is already open.
     *
     * @throws IOException if there is no camera of that facing or the surface cannot be used
     */
    public synchronized CameraSource start(SurfaceHolder surfaceHolder) throws IOException {
        if (camera != null) {
            return this;
        }
        int cameraId = findCamera(facing);
        if (cameraId == -1) {
            throw new IOException("No camera with facing " + facing);
        }
        camera = Camera.open(cameraId);

        Camera.Parameters parameters = camera.getParameters();
        Camera.Size previewSize = choosePreviewSize(parameters.getSupportedPreviewSizes());
        previewWidth = previewSize.width;
        previewHeight = previewSize.height;
        parameters.setPreviewSize(previewWidth, previewHeight);
        parameters.setPreviewFormat(ImageFormat.NV21);
        setRotation(camera, parameters, cameraId);
        camera.setParameters(parameters);

        camera.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                processFrame(data);
            }
        });
        camera.setPreviewDisplay(surfaceHolder);
        camera.startPreview();

        synchronized (processorLock) {
            if (frameProcessor != null) {
                frameProcessor.numberOfFramesSkipped = 0;
            }
        }
        return this;
    }

    /**
     * Stops the preview and releases the camera, so another start can open it again.
     */
    public synchronized void stop() {
        if (camera == null) {
            return;
        }
        camera.stopPreview();
        camera.setPreviewCallback(null);
        try {
            camera.setPreviewDisplay(null);
        } catch (IOException e) {
            e.printStackTrace();
        }
        camera.release();
        camera = null;
    }

    /**
     * From now on every frame goes to this processor, which starts again with its skipped-frames
     * count at 0.
     */
    public void setMachineLearningFrameProcessor(VisionProcessorBase<?> processor) {
        synchronized (processorLock) {
            frameProcessor = processor;
            if (processor != null) {
                processor.numberOfFramesSkipped = 0;
            }
        }
    }

    /**
     * Hands the callback to the processor, which tells it once, on the first frame it shows.
     */
    public void setPreviewCallback(PreviewCallback callback) {
        synchronized (processorLock) {
            if (frameProcessor != null) {
                frameProcessor.previewStarted = false;
                frameProcessor.previewCallback = callback;
            }
        }
    }

    private void processFrame(byte[] data) {
        VisionProcessorBase<?> processor;
        synchronized (processorLock) {
            processor = frameProcessor;
        }
        if (processor == null) {
            return;
        }
        FrameMetadata metadata = new FrameMetadata.Builder()
                .setWidth(previewWidth)
                .setHeight(previewHeight)
                .setRotation(rotation)
                .build();
        processor.process(ByteBuffer.wrap(data), metadata, graphicOverlay);
    }

    /**
     * The id of the first camera of that facing, or -1 when there is none.
     */
    public static int findCamera(int facing) {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == facing) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Takes 640x480 when the camera offers it, otherwise the size closest to it.
     */
    private static Camera.Size choosePreviewSize(List<Camera.Size> sizes) {
        Camera.Size best = null;
        int bestDifference = Integer.MAX_VALUE;
        for (Camera.Size size : sizes) {
            int difference = Math.abs(size.width - REQUESTED_PREVIEW_WIDTH)
                    + Math.abs(size.height - REQUESTED_PREVIEW_HEIGHT);
            if (difference < bestDifference) {
                best = size;
                bestDifference = difference;
            }
        }
        return best;
    }

    /**
     * Works out, from the camera's mounting and the display's rotation, how far frames must be
     * turned to be upright, and turns the on-screen preview to match.
     */
    private void setRotation(Camera camera, Camera.Parameters parameters, int cameraId) {
        WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        int degrees = 0;
        switch (windowManager.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, cameraInfo);
        int angle;
        int displayAngle;
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            angle = (cameraInfo.orientation + degrees) % 360;
            // The front preview is mirrored on screen, so it turns the other way.
            displayAngle = (360 - angle) % 360;
        } else {
            angle = (cameraInfo.orientation - degrees + 360) % 360;
            displayAngle = angle;
        }
        rotation = angle;
        camera.setDisplayOrientation(displayAngle);
        parameters.setRotation(angle);
    }
}
