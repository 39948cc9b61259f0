/*
 * Checks the daily reminder machinery: the repeating alarm armed at first start and again after a
 * boot, the job the alarm queues, and the notifications SchedulingJobService posts. setUp opens
 * the database and makes apiary "1" current, and the fixtures are stored under that id.
 * runDailyJob() calls the service's work method directly, so its notifications are posted before
 * it returns. tapOf() then finds a posted notification by the start of its text and returns the
 * intent its tap would start. assertOpens() compares that intent with the expected screen and
 * record id.
 */
package com.soltavia.apiarybook.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import androidx.work.WorkManager;

import com.soltavia.apiarybook.AccountActivity;
import com.soltavia.apiarybook.AppHost;
import com.soltavia.apiarybook.ContactActivity;
import com.soltavia.apiarybook.EventActivity;
import com.soltavia.apiarybook.ForageActivity;
import com.soltavia.apiarybook.NotificationsActivity;
import com.soltavia.apiarybook.R;
import com.soltavia.apiarybook.RearingDetailsActivity;
import com.soltavia.apiarybook.RediscoverActivity;
import com.soltavia.apiarybook.ReminderActivity;
import com.soltavia.apiarybook.SplashActivity;
import com.soltavia.apiarybook.ToDoActivity;
import com.soltavia.apiarybook.database.ApiaryDatabase;
import com.soltavia.apiarybook.model2.Contact;
import com.soltavia.apiarybook.model2.ForageSite;
import com.soltavia.apiarybook.model2.RearingTask;
import com.soltavia.apiarybook.model2.Task;
import com.soltavia.apiarybook.model2.Trip;
import com.soltavia.apiarybook.util.AppPreferences;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

/** Reminders: the reminder screen, the daily alarm, and the notifications of the daily job. */
@RunWith(RobolectricTestRunner.class)
public class RemindersTest {

    /**
     * Opened in setUp and closed in tearDown, so each test has its own connection.
     */
    private ApiaryDatabase db;

    @Before
    public void setUp() {
        new AppPreferences(AppHost.app()).setCurrentApiaryId("1");
        db = new ApiaryDatabase(AppHost.app());
        db.openDatabase();
    }

    @After
    public void tearDown() {
        db.close();
    }

    /**
     * Today plus the given number of days, in the dd/MM/yyyy form the records store; day(1) is
     * tomorrow.
     */
    private static String day(int fromToday) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, fromToday);
        return new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(c.getTime());
    }

    private Task todo(String subject, String startDate, String completed) {
        Task task = new Task();
        task.setSubject(subject);
        task.setStartDate(startDate);
        task.setCompleted(completed);
        task.setApiaryId("1");
        // Returns the stored task, whose id is later compared with the id the notification's tap
        // carries.
        return db.insertTodo(task);
    }

    private static SchedulingJobService runDailyJob() {
        SchedulingJobService service = Robolectric.setupService(SchedulingJobService.class);
        // Runs the job on the test thread with an empty intent instead of waiting for the
        // scheduler.
        service.onHandleWork(new Intent());
        return service;
    }

    /** The screen that tapping the notification whose text starts so opens, or null if none. */
    private static Intent tapOf(String text) {
        NotificationManager nm = AppHost.app().getSystemService(NotificationManager.class);
        // The first notification whose text starts with the prefix wins, so the prefixes must
        // differ among the notifications present.
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            if (String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)).startsWith(text)) {
                Intent[] intents = shadowOf(n.contentIntent).getSavedIntents();
                // The last saved intent of the notification's pending intent is taken as the
                // screen that opens.
                return intents[intents.length - 1];
            }
        }
        return null;
    }

    private static void assertOpens(Class<?> screen, String id, Intent tap) {
        assertEquals(screen.getName(), tap.getComponent().getClassName());
        assertEquals(id, tap.getStringExtra("id"));
    }

    @Test
    public void firstStartArmsTheDailyAlarmAndABootArmsItAgain() {
        new AppPreferences(AppHost.app()).setProductTourShown(true);
        AppHost.launch().wait(2000);
        AlarmManager alarmManager = AppHost.app().getSystemService(AlarmManager.class);
        ShadowAlarmManager alarms = shadowOf(alarmManager);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        // The alarm fires at 8:30, that is 8 * 60 + 30 = 510 minutes after midnight, and repeats
        // every day.
        assertEquals(8 * 60 + 30, at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE));
        ComponentName boot = new ComponentName(AppHost.app(), AlarmBootReceiver.class);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                AppHost.app().getPackageManager().getComponentEnabledSetting(boot));

        // the alarm queues the daily job
        alarms.fireAlarm(alarm);
        // Idling the main looper lets the fired alarm's work run before the job is looked up; 2000
        // is the id of the pending job.
        shadowOf(Looper.getMainLooper()).idle();
        JobScheduler jobs = AppHost.app().getSystemService(JobScheduler.class);
        assertEquals(SchedulingJobService.class.getName(), jobs.getPendingJob(2000).getService().getClassName());

        // Cancelling clears the alarm, so the next check shows that the boot broadcast arms a new
        // one.
        alarmManager.cancel(alarm.operation);
        assertNull(alarms.peekNextScheduledAlarm());
        new AlarmBootReceiver().onReceive(AppHost.app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(AlarmManager.INTERVAL_DAY, alarms.peekNextScheduledAlarm().interval);
    }

    @Test
    public void aReminderNeedsADateAndIsNotifiedTheDayBefore() {
        AppHost host = AppHost.open(ReminderActivity.class, "reminderTo", "Harvest honey Hive 3");
        host.click("reminder_button_save");
        // A save without a date is refused with a toast and the screen stays open.
        assertEquals(AppHost.app().getString(R.string.action_not_date), AppHost.toast());

        host.click("reminder_date");
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months count from 0 like Calendar, so the fields pass through
        // unchanged.
        picker.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        assertEquals(day(1), host.<TextView>view("reminder_date").getText().toString());
        host.click("reminder_button_save");
        assertEquals(AppHost.app().getString(R.string.dialog_saved), AppHost.toast());
        assertNull(host.top());

        runDailyJob();
        // The reminder is stored as an open to-do of apiary "1". The job notifies it today, a day
        // ahead of its date, with the reminder text and that date.
        Task saved = db.listTodos("1", null, "Harvest", "false", null, null, null, null).get(0);
        assertOpens(ToDoActivity.class, saved.getId(), tapOf("Harvest honey Hive 3, " + day(1)));
    }

    @Test
    public void dailyJobNotifiesDueTodosAndRearingStepsUnlessSwitchedOff() {
        Task due = todo("Check the supers", day(0), "false");
        // Due in three days, so it is too early to notify.
        todo("Order frames", day(3), "false");
        // Completed, so it is not notified even though it is due today.
        todo("Paint the hives", day(0), "true");
        RearingTask step = new RearingTask();
        step.setApiaryId("1");
        step.setRearingId("7");
        step.setName("Grafting");
        step.setEventDate(day(1));
        step.setCompleted("false");
        // A rearing step due tomorrow that belongs to rearing 7, whose details screen its
        // notification opens.
        db.insertRearingEvent(step);

        runDailyJob();
        assertOpens(ToDoActivity.class, due.getId(), tapOf("Check the supers"));
        assertNull(tapOf("Order frames"));
        assertNull(tapOf("Paint the hives"));
        String rearing = AppHost.app().getString(R.string.rearing_title) + ", "
                + AppHost.app().getResources().getStringArray(R.array.rearing_event_titles)[1] + "," + day(1);
        assertOpens(RearingDetailsActivity.class, "7", tapOf(rearing));

        // the to-do switch of the notification settings turns them off
        AppHost.app().getSystemService(NotificationManager.class).cancelAll();
        AppHost settings = AppHost.open(NotificationsActivity.class);
        // Tapping the notify_todo preference turns off to-do notifications, which were on for the
        // first run.
        com.soltavia.apiarybook.SettingsActivityTest.pref(settings, "notify_todo").performClick();
        runDailyJob();
        assertNull(tapOf("Check the supers"));
    }

    @Test
    public void weeklyAndMonthlyNoticesOpenTheirRecords() throws Exception {
        Trip fair = new Trip();
        fair.setApiaryId("1");
        fair.setName("Spring fair");
        fair.setStartDate(day(3));
        fair = db.insertEvent(fair);
        Contact ann = new Contact();
        ann.setName("Ann Bee");
        // Keeps the "dd/MM/" of the day after tomorrow and sets the year to 1980, so the birthday
        // falls two days ahead; for example "05/06/" becomes 05/06/1980.
        ann.setBirthday(day(2).substring(0, 6) + "1980");
        ann = db.insertContact(ann);
        ForageSite lime = new ForageSite();
        lime.setApiaryId("1");
        lime.setName("Lime tree");
        // Only a month is stored, the current one, so the forage site starts this month.
        lime.setStartMonth(new SimpleDateFormat("MM", Locale.getDefault()).format(Calendar.getInstance().getTime()));
        lime = db.insertForage(lime);
        // Last open is set ten days back: 10 * 24 * 3600 * 1000 = 864000000 ms.
        new AppPreferences(AppHost.app()).setAppLastOpen(System.currentTimeMillis() - 10L * 24 * 3600 * 1000);

        // each runs on its own day of the week or month; the job's other steps run every day
        SchedulingJobService service = runDailyJob();
        // Fetched here and made accessible later for the second call, made once an account exists.
        Method checkAccount = SchedulingJobService.class.getDeclaredMethod("checkAccountOrBackup");
        for (String notice : new String[] {"notifyEvents", "notifyContactBirthdays", "notifyForages",
                "notifyRediscover", "checkAccountOrBackup", "notifyAppUnused"}) {
            // Each private notice method is called by reflection, so it runs whatever today's day
            // is.
            Method method = SchedulingJobService.class.getDeclaredMethod(notice);
            method.setAccessible(true);
            method.invoke(service);
        }
        assertOpens(EventActivity.class, fair.getId(), tapOf("Spring fair " + day(3)));
        assertOpens(ContactActivity.class, ann.getId(), tapOf(AppHost.app().getString(R.string.contact_birthday) + " Ann Bee"));
        assertOpens(ForageActivity.class, lime.getId(), tapOf(AppHost.app().getString(R.string.forage_title) + ": Lime tree"));
        assertOpens(RediscoverActivity.class, "0", tapOf(AppHost.app().getString(R.string.rediscover_tip)));
        // The account and unused-app notices carry the fixed ids 4321 and 4331 instead of a record
        // id; the rediscover notice carries "0".
        assertOpens(AccountActivity.class, "4321", tapOf(AppHost.app().getString(R.string.account_intro)));
        assertOpens(SplashActivity.class, "4331", tapOf(AppHost.app().getString(R.string.app_not_used)));

        // with an account, a cloud backup is queued instead
        AppHost.installProviders();
        // With an account email set, the same check queues the backup instead of posting the
        // account notice.
        new AppPreferences(AppHost.app()).setUserEmail("ann@example.com");
        checkAccount.setAccessible(true);
        checkAccount.invoke(service);
        // The backup is queued as unique work under this name, so exactly one entry exists.
        assertEquals(1, WorkManager.getInstance(AppHost.app()).getWorkInfosForUniqueWork("cloud_backup_unique_work").get().size());
    }
}
