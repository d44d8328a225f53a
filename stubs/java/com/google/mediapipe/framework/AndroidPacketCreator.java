// Stand-in for the MediaPipe framework library (AndroidPacketCreator): wraps values in packets.
// Not the real library.
package com.google.mediapipe.framework;

public class AndroidPacketCreator {

    public Packet createInt32(int value) {
        return new Packet(value);
    }

    /**
     * A packet carrying a video frame.
     */
    public Packet createFrame(TextureFrame frame) {
        return new Packet(frame);
    }
}
