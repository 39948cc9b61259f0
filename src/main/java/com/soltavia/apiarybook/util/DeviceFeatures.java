/*
 * Asks the package manager whether the device declares the microphone system feature, and returns
 * true only if it does.
 */
package com.soltavia.apiarybook.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class DeviceFeatures {
    public static boolean hasMicrophone(Context context) {
        PackageManager pm = context.getPackageManager();
        return pm.hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
    }
}
