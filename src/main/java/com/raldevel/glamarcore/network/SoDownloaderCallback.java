/*
 * Receives an SoDownloader's result: the saved path on completion, a failure with message, or a
 * progress percentage.
 */
package com.raldevel.glamarcore.network;

import com.raldevel.glamarcore.utils.Asset;

public interface SoDownloaderCallback {
    void onCompleteDownload(Asset url,String downloadLocation);
    void onFailure(Exception e, String message, Asset item);
    void onPublishProgress(double progress);
}
