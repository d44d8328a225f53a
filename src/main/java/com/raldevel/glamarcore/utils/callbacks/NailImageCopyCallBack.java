/*
 * Signals that copying a nail image has finished, with no data passed.
 */
package com.raldevel.glamarcore.utils.callbacks;

public interface NailImageCopyCallBack {
    void successfullyCopyNailImage();
}
