/*
 * Signals that nail inference has finished, with no result passed along.
 */
package com.raldevel.glamarcore.utils.callbacks;

public interface NailInfrenceCallBack {
    void nailInfrenceDone();
}
