package com.raldevel.ficto.utils.callbacks;

import android.net.Uri;

public interface VideoStoredCallback {
    /**
     * Receives the gallery uri of the stored video.
     */
    void successfullyStoredVideo(Uri uri);

    void onFailure(Exception e);
}
