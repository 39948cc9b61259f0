package com.soltavia.apiarybook.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.soltavia.apiarybook.util.AppPreferences;

/**
 * This is the app update broadcast receiver class
 *
 * Android sends it once a new version has replaced the app,
 * so the next dashboard shows its after-upgrade cards once.
 * DashboardFragment resets the flag when it shows them.
 *
 */
public class PackageReplacedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
            new AppPreferences(context).setPackageUpgraded(true);
        }
    }

}
