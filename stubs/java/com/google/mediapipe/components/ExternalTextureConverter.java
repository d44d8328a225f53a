// Stand-in for the MediaPipe components library (ExternalTextureConverter): there is no GPU here,
// so once attached to the camera's texture it hands its consumer plain mid-grey frames of the
// attached size at a steady rate, on its own thread, until closed. Not the real library.
package com.google.mediapipe.components;

import android.graphics.SurfaceTexture;

import com.google.mediapipe.framework.TextureFrame;

import java.util.Arrays;

public class ExternalTextureConverter {
    /**
     * About 15 frames a second.
     */
    private static final long FRAME_INTERVAL_MS = 66;
    private static final int GREY = 0xFF808080;

    private final Object lock = new Object();
    private volatile TextureFrameConsumer consumer;
    private volatile Thread frameThread;
    private SurfaceTexture surfaceTexture;
    private boolean flipY;

    /**
     * parentContext is the GL context to share; there is no GPU work here to share it with.
     */
    public ExternalTextureConverter(Object parentContext) {
    }

    /**
     * Kept as set; the grey frames look the same either way up.
     */
    public void setFlipY(boolean flip) {
        flipY = flip;
    }

    public void setConsumer(TextureFrameConsumer next) {
        consumer = next;
    }

    /**
     * From now on the consumer gets a width x height frame every FRAME_INTERVAL_MS. Attaching
     * again replaces the earlier frame size.
     */
    public void setSurfaceTextureAndAttachToGLContext(SurfaceTexture texture, int width, int height) {
        stopFrames();
        surfaceTexture = texture;
        Thread thread = new Thread("ExternalTextureConverter") {
            @Override
            public void run() {
                deliverFrames(this, width, height);
            }
        };
        thread.setDaemon(true);
        frameThread = thread;
        thread.start();
    }

    /**
     * Stops the frames; returns once the last frame has been handed over.
     */
    public void close() {
        stopFrames();
        surfaceTexture = null;
    }

    private void deliverFrames(Thread self, int width, int height) {
        int[] pixels = new int[width * height];
        Arrays.fill(pixels, GREY);
        while (frameThread == self) {
            TextureFrameConsumer target = consumer;
            if (target != null) {
                target.onNewFrame(new TextureFrame(width, height, pixels, System.nanoTime() / 1000));
            }
            synchronized (lock) {
                if (frameThread != self) {
                    return;
                }
                try {
                    lock.wait(FRAME_INTERVAL_MS);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    private void stopFrames() {
        Thread thread;
        synchronized (lock) {
            thread = frameThread;
            frameThread = null;
            lock.notifyAll();
        }
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
