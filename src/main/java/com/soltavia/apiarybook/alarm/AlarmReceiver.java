package com.soltavia.apiarybook.alarm;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.Calendar;

/**
 * This is the alarm broadcast receiver class
 *
 * It creates an alarm that occurs daily at 8:30
 *
 * When triggered it starts an intent service that
 * 1. looks up the database and then generates notifications for to dos, events, forage calendar, rediscover, etc
 * 2. check account setup and perform cloud backup if applicable
 *
 */
public class AlarmReceiver extends BroadcastReceiver {

    private AlarmManager alarmManager;
    private PendingIntent pendingIntent;

    public void setDailyAlarm(Context context) {

        // Get the AlarmManager Service
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Create an Intent to broadcast to the AlarmReceiver
        Intent intent = new Intent(context, AlarmReceiver.class);

        // Create a PendingIntent that holds the broadcast intent
        pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        // Set repeating alarm at 8:30 in the morning
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.HOUR_OF_DAY, 8);
        calendar.set(Calendar.MINUTE, 30);
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
    }

    public void cancelAlarm(Context context) {

        // Get the AlarmManager Service
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Create an Intent to broadcast to the AlarmReceiver
        Intent intent = new Intent(context, AlarmReceiver.class);

        // Create a PendingIntent that holds the broadcast intent
        pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        // Cancel alarm
        alarmManager.cancel(pendingIntent);
    }

    public void disableBootReceiver(Context context)  {

        // cancel all notifications
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();

        // disable alarm on boot
        ComponentName receiver = new ComponentName(context, AlarmBootReceiver.class);
        PackageManager pm = context.getPackageManager();

        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    public void enableBootReceiver(Context context)  {

        ComponentName receiver = new ComponentName(context, AlarmBootReceiver.class);
        PackageManager pm = context.getPackageManager();

        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Intent service = new Intent(context, SchedulingJobService.class);
            SchedulingJobService.enqueue(context, service);
        } catch (Exception e) {
            Log.e("AlarmReceiver", e.toString());
        }
    }

}
