/*
 * Static native methods returning long values; their bodies are supplied by native code.
 */
package com.raldevel.glamarcore.utils;

public class Compat {

    static public native long getCurrentNativeEGLContext();
    static public native long getCurrentNativeEGLSurface(int type);

}
