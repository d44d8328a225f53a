// Stand-in for the MediaPipe framework library (TextureFrame): one video frame as plain pixels
// (ARGB colour ints, row by row) with its timestamp; there is no GPU texture here. Not the real
// library.
package com.google.mediapipe.framework;

public class TextureFrame {
    private final int width;
    private final int height;
    private final int[] pixels;
    private final long timestamp;

    public TextureFrame(int width, int height, int[] pixels, long timestamp) {
        this.width = width;
        this.height = height;
        this.pixels = pixels;
        this.timestamp = timestamp;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Shared, not copied: callers read it and do not change it.
     */
    public int[] getPixels() {
        return pixels;
    }

    /**
     * In microseconds.
     */
    public long getTimestamp() {
        return timestamp;
    }
}
