// Stand-in for the MediaPipe framework library (SurfaceOutput): where a graph's video stream is
// shown. There is no GPU to draw with here, so it keeps the surface, the flip setting and the
// last frame put out on its stream. Not the real library.
package com.google.mediapipe.framework;

public class SurfaceOutput {
    private Object surface;
    private boolean flipY;
    private volatile TextureFrame lastFrame;

    public void setFlipY(boolean flip) {
        flipY = flip;
    }

    /**
     * The surface to show frames on; null when it is gone.
     */
    public void setSurface(Object surface) {
        this.surface = surface;
    }

    void show(TextureFrame frame) {
        lastFrame = frame;
    }
}
