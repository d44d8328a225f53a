package com.raldevel.ficto.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for the camera and storage permissions the app needs and judges the answer.
 */
public class PermissionsHelper {

    public static final int PERMISSIONS_REQUEST_CODE = 1010;

    private static final String[] REQUIRED_PERMISSIONS = {
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    private static PermissionsHelper instance;

    private PermissionsHelper() {
    }

    public static synchronized PermissionsHelper getInstance() {
        if (instance == null) {
            instance = new PermissionsHelper();
        }
        return instance;
    }

    /**
     * Requests only the permissions not granted yet. Nothing is asked when all are granted, so no
     * result arrives in that case.
     */
    public void requestDeniedPermissions(Activity activity) {
        List<String> denied = new ArrayList<>();
        for (String permission : REQUIRED_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        if (!denied.isEmpty()) {
            ActivityCompat.requestPermissions(activity, denied.toArray(new String[0]), PERMISSIONS_REQUEST_CODE);
        }
    }

    /**
     * Returns true when every permission of this helper's request was granted. An empty result
     * (the request was interrupted) counts as refused. Results of other requests are not judged
     * here and return true.
     */
    public boolean handlePermissions(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != PERMISSIONS_REQUEST_CODE) {
            return true;
        }
        if (grantResults.length == 0) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
