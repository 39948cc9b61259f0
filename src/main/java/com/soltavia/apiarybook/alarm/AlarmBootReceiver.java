package com.soltavia.apiarybook.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * This is the boot broadcast receiver class
 *
 * The alarm manager drops every alarm when the device restarts,
 * so the daily alarm is set again once booting has completed.
 * AlarmReceiver enables and disables this receiver.
 *
 */
public class AlarmBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            AlarmReceiver alarmReceiver = new AlarmReceiver();
            alarmReceiver.setDailyAlarm(context);
        }
    }

}
