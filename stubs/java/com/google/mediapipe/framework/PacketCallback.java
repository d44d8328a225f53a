// Stand-in for the MediaPipe framework library (PacketCallback): told of each packet a graph puts
// out on a stream. Not the real library.
package com.google.mediapipe.framework;

public interface PacketCallback {
    void process(Packet packet);
}
