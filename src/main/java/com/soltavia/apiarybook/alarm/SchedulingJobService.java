/*
 * Runs the daily background pass that turns stored app data into system notifications and, on one
 * weekday, starts a cloud backup. enqueue hands an intent to the JobIntentService queue.
 * onHandleWork then loads preferences into the shared prefs field, reads the current date once,
 * and calls each notify method whose preference flag and day test pass. The list-based notify
 * methods each open an ApiaryDatabase, run one date- or month-bounded query, close it, and pass
 * every returned row to showNotification. showNotification builds a back-stack PendingIntent to
 * the target activity with the row id as the "id" extra, and posts it on one channel.
 */
package com.soltavia.apiarybook.alarm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.soltavia.apiarybook.AccountActivity;
import com.soltavia.apiarybook.ContactActivity;
import com.soltavia.apiarybook.EventActivity;
import com.soltavia.apiarybook.ForageActivity;
import com.soltavia.apiarybook.R;
import com.soltavia.apiarybook.RearingDetailsActivity;
import com.soltavia.apiarybook.RediscoverActivity;
import com.soltavia.apiarybook.SplashActivity;
import com.soltavia.apiarybook.ToDoActivity;
import com.soltavia.apiarybook.backup.BackupScheduler;
import com.soltavia.apiarybook.database.ApiaryDatabase;
import com.soltavia.apiarybook.model2.Contact;
import com.soltavia.apiarybook.model2.ForageSite;
import com.soltavia.apiarybook.model2.RearingTask;
import com.soltavia.apiarybook.model2.Task;
import com.soltavia.apiarybook.model2.Trip;
import com.soltavia.apiarybook.util.AppPreferences;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * This is the intent service class
 *
 * When triggered by alarm receiver
 * it looks up the database and then generates notifications for to dos, events, forage calendar, rediscover, etc
 *
 */
public class SchedulingJobService extends JobIntentService {

    /**
     * JobIntentService expects every enqueueWork call for this service class to use the same job
     * id, so this value must stay fixed.
     */
    private static final int JOB_ID = 2000;

    private AppPreferences prefs = null;
    /**
     * Added to the elapsed-time id in showNotification so that several notifications posted in one
     * run get distinct ids and request codes.
     */
    private int notificationCount = 0;

    /**
     * Package-private entry point; the intent carries no data that onHandleWork reads, it only
     * triggers the job.
     */
    static void enqueue(Context context, Intent intent) {
        enqueueWork(context, SchedulingJobService.class, JOB_ID, intent);
    }

    /**
     * Show system notification for each to do item
     */
    private void notifyTodos() {

        // prefs is only set in onHandleWork, so this method and the other notify methods must not
        // run before it.
        final String apiaryId = prefs.getCurrentApiaryId();

        // look up to dos that within next 1 day
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        // fromDate is today and toDate is the next day, both as yyyy-MM-dd strings, which sort in
        // the same order as the dates they stand for.
        Calendar calendar = Calendar.getInstance();
        String fromDate = sdf.format(calendar.getTime());
        calendar.add(Calendar.DATE, 1);
        String toDate = sdf.format(calendar.getTime());

        ApiaryDatabase db = new ApiaryDatabase(SchedulingJobService.this);
        db.openDatabase();
        // The database is closed right after the query, so the returned list must not depend on an
        // open connection.
        List<Task> taskList = db.listTodos(apiaryId, null, null, "false", null, fromDate, toDate, null);
        db.close();

        for (Task task : taskList) {
            String title = task.getSubject() + ", " + task.getStartDate();
            showNotification(task.getId(), title, ToDoActivity.class);
        }
    }

    /**
     * Show system notification for each rearing event
     */
    private void notifyRearingEvents() {

        final String apiaryId = prefs.getCurrentApiaryId();

        // look up rearing events that within next 1 day
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        Calendar calendar = Calendar.getInstance();
        String fromDate = sdf.format(calendar.getTime());
        calendar.add(Calendar.DATE, 1);
        String toDate = sdf.format(calendar.getTime());

        ApiaryDatabase db = new ApiaryDatabase(SchedulingJobService.this);
        db.openDatabase();
        List<RearingTask> taskList = db.listRearingEvents(apiaryId, null, fromDate, toDate, "DESC");
        db.close();

        // The two arrays are parallel: the stored event value at index i is shown with the title
        // at index i.
        String[]eventValues = getResources().getStringArray(R.array.rearing_event_values);
        String[] eventTitles = getResources().getStringArray(R.array.rearing_event_titles);
        List<String> list = Arrays.asList(eventValues);

        for (RearingTask task : taskList) {
            // A stored name that is missing from the values array gives -1, and the raw stored
            // name is shown instead of a translated title.
            int position = list.indexOf(task.getName());
            String name = position >= 0 ? eventTitles[position] : task.getName();
            String title = getString(R.string.rearing_title) + ", " + name + "," + task.getEventDate();
            showNotification(task.getRearingId(), title, RearingDetailsActivity.class);
        }
    }


    /**
     * Show system notification for the rediscover tip
     */
    private void notifyRediscover() {

        String title = getString(R.string.rediscover_tip);
        // A fixed id is passed because the tip has no database row; the target activity gets "0"
        // as its "id" extra.
        showNotification("0", title, RediscoverActivity.class);
    }

    /**
     * Show system notification for each event item
     */
    private void notifyEvents() {

        final String apiaryId = prefs.getCurrentApiaryId();

        // look up events that within next 7 days
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        Calendar calendar = Calendar.getInstance();
        String fromDate = sdf.format(calendar.getTime());
        // The window here is seven days ahead, not one, so an event is reported on each of the
        // weekly runs before it happens.
        calendar.add(Calendar.DATE, 7);
        String toDate = sdf.format(calendar.getTime());

        ApiaryDatabase db = new ApiaryDatabase(SchedulingJobService.this);
        db.openDatabase();
        List<Trip> tripList = db.listEvents(apiaryId, null, fromDate, toDate, null, "DESC");
        db.close();

        for (Trip trip : tripList) {
            String title = trip.getName() + " " + trip.getStartDate();
            showNotification(trip.getId(), title, EventActivity.class);
        }
    }

    /**
     * Show system notification for each contact birthday
     */
    private void notifyContactBirthdays() {

        // look up contact birthdays that within next 7 days
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        Calendar calendar = Calendar.getInstance();
        String fromDate = sdf.format(calendar.getTime());
        calendar.add(Calendar.DATE, 7);
        String toDate = sdf.format(calendar.getTime());

        ApiaryDatabase db = new ApiaryDatabase(SchedulingJobService.this);
        db.openDatabase();
        // Contacts are not filtered by apiary, unlike the other queries; the date range is passed
        // as yyyy-MM-dd strings like the others.
        List<Contact> contactList = db.listContacts(null, fromDate, toDate, "DESC");
        db.close();

        for (Contact contact : contactList) {
            String title = getString(R.string.contact_birthday) + " " + contact.getName() + " " + contact.getBirthday();
            showNotification(contact.getId(), title, ContactActivity.class);
        }
    }

    /**
     * Show system notification for each forage item
     */
    private void notifyForages() {

        final String apiaryId = prefs.getCurrentApiaryId();

        // look up forages that within current month
        SimpleDateFormat sdf = new SimpleDateFormat("MM", Locale.getDefault());
        // The pattern "MM" gives a zero-padded two-digit month such as 03, which is what
        // listForages receives as its month filter.
        Calendar calendar = Calendar.getInstance();
        String month = sdf.format(calendar.getTime());

        ApiaryDatabase db = new ApiaryDatabase(SchedulingJobService.this);
        db.openDatabase();
        List<ForageSite> forageList = db.listForages(apiaryId, null, month, "ASC");
        db.close();

        for (ForageSite forage : forageList) {
            String title = getString(R.string.forage_title) + ": " + forage.getName();
            showNotification(forage.getId(), title, ForageActivity.class);
        }
    }

    private void notifyAppUnused() {

        long lastOpen = prefs.getAppLastOpen();
        // Zero means no last-open time has been recorded, so no elapsed time is worked out.
        if (lastOpen != 0L) {
            long days = TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - lastOpen);
            // toDays truncates, so 7 days and 23 hours counts as 7 and does not set the flag; 8
            // full days does.
            if (days > 7) {
                prefs.setAppNotUsed(true);
            }
        }

        // The flag is read even when no time was recorded, and this method never clears it, so
        // once set the reminder repeats on each run that reaches here.
        if (prefs.getAppNotUsed()) {
            showNotification("4331", getString(R.string.app_not_used), SplashActivity.class);
        }
    }

    private void checkAccountOrBackup() {

        // if no apiary book account available
        if (prefs.getUserEmail().isEmpty()) {

            // show a notification to suggest create one
            String message = getString(R.string.account_intro);
            // An empty stored email is taken as "no account": the user gets a prompt instead of a
            // backup.
            showNotification("4321", message, AccountActivity.class);
        } else {

            // schedule a backup to cloud
            BackupScheduler backupScheduler = new BackupScheduler(SchedulingJobService.this);
            // This only queues the backup through WorkManager; the upload itself runs later in
            // CloudBackupWorker.
            backupScheduler.schedulePeriodicBackup();
        }
    }

    /**
     * clazz must be an activity class, because it is both the intent target and the key that
     * addParentStack uses to build the back stack.
     */
    private void showNotification(String id, String message, Class clazz) {

        Intent intent = new Intent(SchedulingJobService.this, clazz);
        intent.putExtra("id", id);
        // notifications made within one millisecond still need ids and requests of their own
        final int eventId = (int) SystemClock.elapsedRealtime() + notificationCount++;

        // define compatible pending intent
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(SchedulingJobService.this);
        // Adds the parent activities declared for clazz, so pressing back from the opened screen
        // leads into the app instead of out of it.
        stackBuilder.addParentStack(clazz);
        stackBuilder.addNextIntent(intent);
        // PendingIntents that differ only in extras would match each other, and
        // FLAG_UPDATE_CURRENT would overwrite the earlier one's "id"; a unique request code keeps
        // each notification's id. For example, two calls at elapsed time 5000 with count 0 and 1
        // get codes 5000 and 5001.
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(eventId, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The channel id here must match the one created below, or the notification is not shown
        // on Android 8.0 and later.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(SchedulingJobService.this, "APIARY_BOOK_CHANNEL_ID");
        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setContentTitle(getString(R.string.app_name));
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(message);
        builder.setStyle(bigTextStyle);
        builder.setContentText(message);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setContentIntent(pendingIntent);
        builder.setAutoCancel(true);

        // create the notification channel and add to notification manager
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android 8.0; calling createNotificationChannel again with the
        // same id does not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            CharSequence name = getString(R.string.alerts);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel("APIARY_BOOK_CHANNEL_ID", name, importance);
            nm.createNotificationChannel(mChannel);
        }

        // The notification id is offset from the request code. Distinct eventIds give distinct
        // notification ids, so one notification does not replace another.
        nm.notify(eventId + 1000, builder.build());
    }

    @Override
    protected void onHandleWork(Intent intent) {

        // check alarm settings
        prefs = new AppPreferences(SchedulingJobService.this);
        // Each of the three flags defaults to true, so notifications are on until the user turns a
        // setting off.
        boolean notifyTodos = prefs.getBoolean("notify_todo", true);
        boolean notifyRediscover = prefs.getBoolean("notify_rediscover", true);
        boolean notifyEvents = prefs.getBoolean("notify_event", true);

        // to do reminder needed?
        if (notifyTodos) {
            // send to do notifications
            notifyTodos();
            // The to-do flag also gates rearing events; there is no separate setting for them.
            notifyRearingEvents();
        }
        // One Calendar instance is used for every day check below, so all checks in a run see the
        // same moment.
        Calendar calendar = Calendar.getInstance();

        // on 1st day of each month send rediscover alarm
        if (notifyRediscover) {
            int dayNow = calendar.get(Calendar.DAY_OF_MONTH);
            // Only the 1st of the month passes, so the tip appears at most once a month.
            if (dayNow == 1) {
                notifyRediscover();
            }
        }

        // on last day of each week send events alarm
        if (notifyEvents) {
            int dayWeek = calendar.get(Calendar.DAY_OF_WEEK);
            // Calendar.SATURDAY has the value 7, so the event, birthday and forage notifications
            // run on Saturdays only.
            if (dayWeek == 7) {
                notifyEvents();
                notifyContactBirthdays();
                notifyForages();
            }
        }

        // on next to last day of week check account/backup
        int dayWeek = calendar.get(Calendar.DAY_OF_WEEK);
        // The value 6 is Calendar.FRIDAY. The account or backup step runs on Fridays whatever the
        // notification settings are.
        if (dayWeek == 6) {
            checkAccountOrBackup();
        }

        // on middle day of month check app usage
        int dayNow = calendar.get(Calendar.DAY_OF_MONTH);
        // The app-usage check runs only on the 15th and ignores the notification settings.
        if (dayNow == 15) {
            notifyAppUnused();
        }

    }
}
