// Stand-in for the MediaPipe components library (TextureFrameConsumer): what the converter hands
// its frames to. Not the real library.
package com.google.mediapipe.components;

import com.google.mediapipe.framework.TextureFrame;

public interface TextureFrameConsumer {
    void onNewFrame(TextureFrame frame);
}
