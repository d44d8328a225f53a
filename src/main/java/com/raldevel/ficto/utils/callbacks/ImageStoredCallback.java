package com.raldevel.ficto.utils.callbacks;

import android.net.Uri;

public interface ImageStoredCallback {
    /**
     * Receives the gallery uri of the stored image; null in nail mode, where nothing is stored.
     */
    void successfullyStoredImage(Uri uri);

    void onFailure(Exception e);
}
