package com.raldevel.glamarcore.camera.common;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Size;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.IOException;

/**
 * Holds the surface the camera preview is shown on. The camera is started once both a start has
 * been asked for and the surface exists; the surface's holder callback reports its creation.
 */
public class CameraSourcePreview extends ViewGroup {

    private final SurfaceView surfaceView;
    private boolean startRequested;
    private boolean surfaceAvailable;
    private CameraSource cameraSource;
    private GraphicOverlay overlay;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(new SurfaceCallback());
        addView(surfaceView);
    }

    /**
     * Starts the camera source on this preview's surface, now if the surface exists, otherwise as
     * soon as it is created. The overlay is cleared and told the size of the upright frames.
     */
    public void start(CameraSource cameraSource, GraphicOverlay overlay) throws IOException {
        this.overlay = overlay;
        this.cameraSource = cameraSource;
        startRequested = true;
        startIfReady();
    }

    /**
     * Stops the camera source; a later start opens it again.
     */
    public void stop() {
        startRequested = false;
        if (cameraSource != null) {
            cameraSource.stop();
        }
    }

    private void startIfReady() throws IOException {
        if (!startRequested || !surfaceAvailable) {
            return;
        }
        cameraSource.start(surfaceView.getHolder());
        if (overlay != null) {
            Size size = cameraSource.getPreviewSize();
            if (cameraSource.getRotation() % 180 == 0) {
                overlay.setImageSize(size.getWidth(), size.getHeight());
            } else {
                overlay.setImageSize(size.getHeight(), size.getWidth());
            }
            overlay.clear();
        }
        startRequested = false;
    }

    private class SurfaceCallback implements SurfaceHolder.Callback {
        @Override
        public void surfaceCreated(SurfaceHolder surface) {
            surfaceAvailable = true;
            try {
                startIfReady();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surface) {
            surfaceAvailable = false;
        }
    }

    /**
     * The surface fills the whole preview.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).layout(0, 0, right - left, bottom - top);
        }
    }
}
