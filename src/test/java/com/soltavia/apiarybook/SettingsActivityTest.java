/*
 * pref() finds a preference in the PreferenceFragmentCompat at R.id.fragment of the top activity,
 * and tap() clicks it and reads the started intent before the host settles. opens() walks key and
 * screen pairs, checking each started component and backing out to the hub it captured at the
 * start. The unit test drives the single-choice dialogs, the switch test relaunches the app to see
 * their effect, and the backup test reads the shadowed BackupManager.
 */
package com.soltavia.apiarybook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.soltavia.apiarybook.util.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The settings screens: the hubs that open each section, units, switches and Android backup. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    public static Preference pref(AppHost host, String key) {
        // Works only when the top activity is a FragmentActivity with a PreferenceFragmentCompat
        // at R.id.fragment; otherwise a cast throws, and an unknown key makes findPreference
        // return null.
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) ((FragmentActivity) host.top())
                .getSupportFragmentManager().findFragmentById(R.id.fragment);
        return fragment.findPreference(key);
    }

    /** Taps a preference and returns the intent it started, before the host follows it. */
    static Intent tap(AppHost host, String key) {
        pref(host, key).performClick();
        Intent started = shadowOf(AppHost.app()).peekNextStartedActivity();
        host.settle();
        return started;
    }

    /**
     * Takes key and screen class pairs, so the array must have even length; an odd length throws
     * on the missing class.
     */
    private static void opens(AppHost host, Object... keysAndScreens) {
        // The hub class is captured before any tap so the loop can back out to it after each
        // screen.
        Class<?> hub = host.top().getClass();
        for (int i = 0; i < keysAndScreens.length; i += 2) {
            Intent started = tap(host, (String) keysAndScreens[i]);
            assertEquals(((Class<?>) keysAndScreens[i + 1]).getName(), started.getComponent().getClassName());
            // a screen may pass the signed-out user on to the account screen
            while (host.top().getClass() != hub) {
                host.back();
            }
        }
    }

    @Test
    public void hubsOpenEverySection() {
        AppHost.backend();
        AppHost host = AppHost.open(SettingsActivity.class);
        opens(host, "account", AccountActivity.class, "backup_settings", SettingsBackupActivity.class,
                "cloud_sync", CloudSyncActivity.class, "subscription", SubscriptionActivity.class);
        // Opening a sub-hub makes it host.top(), so the next opens() call uses that sub-hub as its
        // hub.
        tap(host, "preferences");
        opens(host, "notifications", NotificationsActivity.class, "dashboard", SettingsDashboardActivity.class,
                "app", SettingsAppActivity.class, "unit", SettingsUnitActivity.class);
        // back returns to the main settings hub before the next sub-hub is tapped.
        host.back();
        tap(host, "about");
        opens(host, "languages", AboutLanguagesActivity.class, "about", AboutActivity.class, "help", HelpActivity.class,
                "producttour", ProductTourActivity.class, "mindthebees", MindTheBeesActivity.class,
                "subscription", SubscriptionPlansActivity.class);
        host.back();
        tap(host, "backup_settings");
        opens(host, "backup_about", AboutBackupActivity.class, "backup_local", LocalBackupActivity.class,
                "restore_local", LocalRestoreActivity.class, "backup_cloud", CloudBackupActivity.class,
                "restore_cloud", CloudRestoreActivity.class);
        // This key starts the system privacy settings action instead of an app screen, so only the
        // action is compared.
        assertEquals(android.provider.Settings.ACTION_PRIVACY_SETTINGS, tap(host, "backup_configure").getAction());
    }

    private static void choose(AppHost host, String key, int row, int button) {
        pref(host, key).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Clicking a row leaves the dialog open; the button pressed next decides whether the
        // choice is kept.
        dialog.getListView().performItemClick(null, row, row);
        dialog.getButton(button).performClick();
        host.settle();
    }

    @Test
    public void unitsAreChosenInDialogsAndShown() {
        AppHost host = AppHost.open(SettingsUnitActivity.class);
        AppPreferences prefs = new AppPreferences(AppHost.app());
        // Row 1 is clicked but the negative button discards it, so the weather unit stays metric.
        choose(host, "weather", 1, DialogInterface.BUTTON_NEGATIVE);
        assertEquals("metric", prefs.getWeatherUnit());
        assertEquals("Metric (°C)", pref(host, "weather").getSummary().toString());
        // The same row with the positive button saves imperial and updates the summary.
        choose(host, "weather", 1, DialogInterface.BUTTON_POSITIVE);
        assertEquals("imperial", prefs.getWeatherUnit());
        assertEquals("Imperial (°F)", pref(host, "weather").getSummary().toString());
        choose(host, "sugarsyrup", 1, DialogInterface.BUTTON_POSITIVE);
        assertEquals("imperial", prefs.getMeasurementSystem());
        assertEquals("Imperial (lb, gal)", pref(host, "sugarsyrup").getSummary().toString());
    }

    @Test
    public void dashboardAndAppSwitchesChangeTheMainScreen() {
        // Marks the tour as shown so the launch below ends on MainActivity.
        new AppPreferences(AppHost.app()).setProductTourShown(true);
        // Clicking these two switches hides the dashboard's to-do list and turns on the back-press
        // warning, as the checks after the launch show.
        pref(AppHost.open(SettingsDashboardActivity.class), "dashboard_todos").performClick();
        pref(AppHost.open(SettingsAppActivity.class), "app_exit").performClick();

        AppHost host = AppHost.launch().wait(2000);
        assertEquals(View.GONE, host.view("dashboard_todolist_LinearLayout").getVisibility());
        assertEquals(View.VISIBLE, host.view("dashboard_calendar_LinearLayout").getVisibility());
        // back once only warns; the app stays open
        host.back();
        assertEquals(MainActivity.class, host.top().getClass());
        assertEquals(AppHost.app().getString(R.string.app_exit), AppHost.toast());
    }

    @Test
    public void aboutBackupRequestsABackupAndARestore() {
        AppHost host = AppHost.open(AboutBackupActivity.class).click("about_backup_request");
        // The request marks data as changed in the shadowed BackupManager and shows the requested
        // message.
        assertTrue(shadowOf(new android.app.backup.BackupManager(AppHost.app())).isDataChanged());
        assertTrue(host.screenText().contains(AppHost.app().getString(R.string.about_backup_requested)));
        host.click("about_backup_restore");
        // Restoring with no backup data replaces the requested message with the no-data one.
        assertTrue(host.screenText().contains(AppHost.app().getString(R.string.about_backup_no_data)));
        assertFalse(host.screenText().contains(AppHost.app().getString(R.string.about_backup_requested)));
    }
}
