// Stand-in for the MediaPipe framework library (Packet): holds one value (an Integer or a
// TextureFrame) until released. Not the real library.
package com.google.mediapipe.framework;

public class Packet {
    private Object value;

    Packet(Object value) {
        this.value = value;
    }

    Object getValue() {
        return value;
    }

    /**
     * Drops this handle's value; a graph it was added to has already taken its copy.
     */
    public void release() {
        value = null;
    }
}
