/*
 * Stand-in for the MediaPipe native library "mediapipe_jni": empty on purpose. The MediaPipe
 * stand-ins in stubs/java are plain Java and call no native code; this library only exists so
 * that System.loadLibrary("mediapipe_jni") succeeds. Not the real library.
 */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    return JNI_VERSION_1_6;
}
