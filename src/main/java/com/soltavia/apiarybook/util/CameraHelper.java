/*
 * Reports whether the device has at least one camera, as counted by the legacy Camera API.
 */
package com.soltavia.apiarybook.util;

import android.hardware.Camera;

public class CameraHelper {
    public static boolean hasCamera() {
        return Camera.getNumberOfCameras() > 0;
    }
}
