package com.raldevel.ficto.utils.callbacks;

public interface NetworkDownloaderCallback {
    /**
     * Called once the libraries, meshes and assets have been loaded.
     */
    void onDownloadComplete();
}
