// Stand-in for the MediaPipe framework library (AndroidAssetUtil): the real one hands the app's
// asset manager to native code so a graph can read its files; the stand-in graph reads no files.
// Not the real library.
package com.google.mediapipe.framework;

import android.content.Context;

public class AndroidAssetUtil {

    /**
     * Nothing to hand over here: the stand-in graph needs no asset files.
     */
    public static void initializeNativeAssetManager(Context context) {
    }
}
