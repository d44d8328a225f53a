/*
 * Receives a progress update as a single double value from its caller.
 */
package com.raldevel.glamarcore.utils.callbacks;

public interface ProgressCallback {
    void onProgressUpdate(double val);
}
