/*
 * Decides from the cached preferences alone, with no network call, whether the subscription counts
 * as active.
 */
package com.soltavia.apiarybook.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SubscriptionHelper {
    public static boolean isActive(Context context) {
        boolean result = false;
        AppPreferences pref = new AppPreferences(context);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
        try {
            String status = pref.getSubscriptionStatus();
            String end = pref.getSubscriptionEndDate();
            // True only when the status is exactly "Active", the end date is non-empty and parses
            // with this pattern in the device's time zone, and now is before it. A parse failure
            // is logged and yields false.
            if (TextUtils.equals(status, "Active") && !TextUtils.isEmpty(end)) {
                Date exdate = sdf.parse(end);
                Date today = new Date();
                if (today.before(exdate))
                    result = true;
            }
        } catch (Exception e) {
            Log.e("SubscriptionHelper", e.toString());
        }
        return result;
    }
}
