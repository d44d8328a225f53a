/*
 * Maps short native library names to the same names prefixed with "lib", filled once by a static
 * initializer at class load.
 */
package com.raldevel.glamarcore.utils;

import java.util.HashMap;

public class SoList {
    /**
     * Public and non-final, so callers share and can replace or edit this one map.
     */
    public static HashMap<String, String> urls;

    static {
        urls = new HashMap<String,String>();
        // Each value is the key with "lib" prepended and no file extension, e.g. "c++_shared" to
        // "libc++_shared".
        urls.put("c++_shared", "libc++_shared");
        urls.put("classifier_jni", "libclassifier_jni");
        urls.put("face_detector_v2_jni", "libface_detector_v2_jni");
        urls.put("mediapipe_jni", "libmediapipe_jni");
        urls.put("mlkitcommonpipeline", "libmlkitcommonpipeline");
        urls.put("native-lib", "libnative-lib");
        urls.put("opencv_java3", "libopencv_java3");
        urls.put("opencv_java4", "libopencv_java4");
        urls.put("native-Naillib", "libnative-Naillib");
        urls.put("tensorflowlite_jni", "libtensorflowlite_jni");
        urls.put("playgroundnative-lib", "libplaygroundnative-lib");
        urls.put("playgroundnative2-lib", "libplaygroundnative2-lib");
        urls.put("RSSupport", "libRSSupport");
        urls.put("tensorflowlite_gpu_jni", "libtensorflowlite_gpu_jni");
        urls.put("rsjni_androidx", "librsjni_androidx");
    }
}
