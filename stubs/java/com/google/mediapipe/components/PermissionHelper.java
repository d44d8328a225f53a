// Stand-in for the MediaPipe components library (PermissionHelper): checks the camera permission
// for real through ContextCompat. Not the real library.
package com.google.mediapipe.components;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

public class PermissionHelper {

    /**
     * True when the app holds the CAMERA permission.
     */
    public static boolean cameraPermissionsGranted(Activity context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }
}
