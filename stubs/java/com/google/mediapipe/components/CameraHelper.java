// Stand-in for the MediaPipe components library (CameraHelper): the base the app's own camera
// helper builds on, with the camera facing and the camera-started listener. Not the real library.
package com.google.mediapipe.components;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.util.Size;

/**
 * Base of a helper that opens a camera and hands its preview texture to a listener.
 */
public abstract class CameraHelper {

    /**
     * Told once the camera has started, with the texture the preview goes to.
     */
    public interface OnCameraStartedListener {
        void onCameraStarted(SurfaceTexture surfaceTexture);
    }

    public enum CameraFacing {
        FRONT,
        BACK
    }

    protected OnCameraStartedListener onCameraStartedListener;

    /**
     * Opens the camera of the given facing and starts its preview into surfaceTexture (a new
     * texture when null), then tells the listener.
     */
    public abstract void startCamera(Activity activity, CameraFacing cameraFacing, SurfaceTexture surfaceTexture);

    /**
     * The size at which frames are shown in a view of the given size.
     */
    public abstract Size computeDisplaySizeFromViewSize(Size viewSize);

    public void setOnCameraStartedListener(OnCameraStartedListener listener) {
        onCameraStartedListener = listener;
    }
}
