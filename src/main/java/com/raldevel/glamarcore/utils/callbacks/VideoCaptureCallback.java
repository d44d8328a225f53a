/*
 * Receives the finished MP4 file once a recorded video is completed.
 */
package com.raldevel.glamarcore.utils.callbacks;

import java.io.File;

public interface VideoCaptureCallback {
    void successfullyCapturedVideo(File videoFile);
}
