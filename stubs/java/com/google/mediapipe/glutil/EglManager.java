// Stand-in for the MediaPipe glutil library (EglManager): there is no GPU here, so the "EGL
// context" is a plain token object and its native handle a number unique to this manager. Not the
// real library.
package com.google.mediapipe.glutil;

import java.util.concurrent.atomic.AtomicLong;

public class EglManager {
    private static final AtomicLong nextHandle = new AtomicLong(1);

    private volatile Object context = new Object();
    private final long nativeContext = nextHandle.getAndIncrement();

    /**
     * parentContext is the context to share with, or null; there is no GPU state to share here.
     */
    public EglManager(Object parentContext) {
    }

    public long getNativeContext() {
        return nativeContext;
    }

    /**
     * The context, or null once released.
     */
    public Object getContext() {
        return context;
    }

    /**
     * Gives the context up; the manager is not used after this.
     */
    public void release() {
        context = null;
    }
}
