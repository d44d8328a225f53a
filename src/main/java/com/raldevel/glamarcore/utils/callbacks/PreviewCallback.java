/*
 * Notified when the processed camera preview starts producing output frames.
 */
package com.raldevel.glamarcore.utils.callbacks;

public interface PreviewCallback {
    void onPreviewStarted();
}
