/*
 * Receives either the parsed configuration or the exception that ended its download.
 */
package com.raldevel.glamarcore.network;

import org.json.JSONObject;

public interface ConfigurationDownloaderCallback {
    void onCompleted(JSONObject config);
    void onFailure(Exception e);
}
