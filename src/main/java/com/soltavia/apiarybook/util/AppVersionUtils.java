package com.soltavia.apiarybook.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppVersionUtils {

    /**
     * @return the versionName of the installed app, or "" when the package can't be read.
     */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
