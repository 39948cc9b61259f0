/*
 * Robolectric tests of the main activity. They cover the first-start tour and account screen, and
 * the drawer opening each section and switching the current apiary. They also cover the one-apiary
 * free limit, sections that need an apiary, the location action and the double-back exit setting.
 * Two more check the titles of screens without their own title code and a repeated tour. addApiary
 * is shared with other test classes: it writes an apiary straight to the database, makes it
 * current and marks the tour as shown, so later launches go to the main screen.
 */
package com.soltavia.apiarybook;

import static com.soltavia.apiarybook.ApiaryActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;

import com.google.android.material.navigation.NavigationView;
import com.soltavia.apiarybook.database.ApiaryDatabase;
import com.soltavia.apiarybook.model2.Apiary;
import com.soltavia.apiarybook.util.AppPreferences;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Stores an apiary as the apiary screen does and makes it the current one. */
    static Apiary addApiary(String name) {
        // Opens its own database connection and closes it after the insert; the address is always
        // "Hill road", which the location test relies on.
        ApiaryDatabase db = new ApiaryDatabase(AppHost.app());
        db.openDatabase();
        Apiary apiary = new Apiary();
        apiary.setApiary(name);
        apiary.setAddress("Hill road");
        Apiary saved = db.insertApiary(apiary);
        db.close();
        AppPreferences prefs = new AppPreferences(AppHost.app());
        prefs.setCurrentApiaryId(saved.getId());
        // Without this flag a launch shows the tour first, as the first-start test shows.
        prefs.setProductTourShown(true);
        return saved;
    }

    @Test
    public void firstStartShowsTheTourThenTheDashboard() {
        AppHost host = AppHost.launch().wait(2000);
        assertEquals(ProductTourActivity.class, host.top().getClass());
        // Seven taps on next pass through the tour and land on the account screen.
        for (int i = 0; i < 7; i++) {
            host.click("producttour_image_next_imageView");
        }
        assertEquals(AccountActivity.class, host.top().getClass());
        // skipping closes the app; the next start goes past the tour
        assertEquals(null, host.click("account_skip").top());
        host = AppHost.launch().wait(2000);
        assertEquals(MainActivity.class, host.top().getClass());
        // With no apiary stored, the dashboard asks for a first apiary.
        assertTrue(host.screenText().contains("Add your first apiary"));
    }

    @Test
    public void drawerListsTheApiaryAndOpensEverySection() {
        addApiary("Hill field");
        AppHost host = AppHost.launch().wait(2000);
        assertEquals(MainActivity.class, host.top().getClass());
        // Clicking the drawer header shows the apiary list, which includes the stored apiary's
        // name.
        host.nav().click("nav_header_linearLayout");
        assertTrue(host.screenText().contains("Hill field"));

        MainActivity main = (MainActivity) host.top();
        Menu menu = ((NavigationView) host.view("nav_view")).getMenu();
        List<MenuItem> items = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            items.add(menu.getItem(i));
        }
        // Items with submenus are skipped; every other item is selected directly. Each screen it
        // opens is then finished until the main activity is on top again, so the next item starts
        // from the same state.
        for (MenuItem item : items) {
            if (item.hasSubMenu()) {
                continue;
            }
            main.onNavigationItemSelected(item);
            host.settle();
            while (host.top() != main) {
                host.top().finish();
                host.settle();
            }
        }
    }

    /**
     * Runs the drawer menu action with the given item id and lets the main looper settle before
     * returning.
     */
    private static AppHost pick(AppHost host, int itemId) {
        ((NavigationView) host.view("nav_view")).getMenu().performIdentifierAction(itemId, 0);
        return host.settle();
    }

    @Test
    public void pickingAnApiaryInTheDrawerMakesItTheCurrentOne() {
        Apiary hill = addApiary("Hill field");
        addApiary("Vale");
        AppHost host = AppHost.launch().wait(2000);
        // Vale was added last, so it is the current apiary when the app starts.
        assertEquals("Vale", ((TextView) host.view("nav_apiary")).getText().toString());
        // Apiary entries in the drawer use the apiary's id, parsed as an int, as their menu item
        // id.
        pick(host.nav().click("nav_header_linearLayout"), Integer.parseInt(hill.getId()));
        assertEquals(hill.getId(), new AppPreferences(AppHost.app()).getCurrentApiaryId());
        assertEquals("Hill field", ((TextView) host.view("nav_apiary")).getText().toString());
        assertEquals("Hill road", ((TextView) host.view("nav_address")).getText().toString());
        assertTrue(host.screenText().contains("Hill field Hill road"));
        // the first start also schedules the daily reminders
        assertNotNull(shadowOf((AlarmManager) AppHost.app().getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
        assertTrue(new AppPreferences(AppHost.app()).getNotificationsSet());
    }

    @Test
    public void addingApiariesFromTheDrawerStopsAtTheFreeLimit() {
        // No apiary is stored, only the tour flag, so the app starts straight on the main screen.
        new AppPreferences(AppHost.app()).setProductTourShown(true);
        AppHost host = AppHost.launch().wait(2000);
        pick(host.nav().click("nav_header_linearLayout"), R.id.nav_add_apiary);
        host.type("apiary_name", "Hill").click("apiary_button_save").back();
        // The apiary saved through the form with only a name shows in the screen text and becomes
        // the drawer's current apiary.
        assertTrue(host.screenText().contains("Hill "));
        assertEquals("Hill", ((TextView) host.view("nav_apiary")).getText().toString());
        assertEquals(1, ApiaryActivityTest.apiaries().size());

        // With one apiary stored, a second add stays on the main screen and shows the subscription
        // limit dialog, so the free limit here is one apiary.
        pick(host.nav().click("nav_header_linearLayout"), R.id.nav_add_apiary);
        assertEquals(MainActivity.class, host.top().getClass());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(text(R.string.subscription_limit), ((TextView) dialog.findViewById(R.id.tip_textView)).getText().toString());
    }

    @Test
    public void sectionsOfAnApiaryWaitForTheFirstApiary() {
        new AppPreferences(AppHost.app()).setProductTourShown(true);
        AppHost host = AppHost.launch().wait(2000);
        // Without an apiary the hives section is refused with a toast and the title stays on the
        // dashboard; the labels section opens anyway.
        pick(host.nav(), R.id.nav_hives);
        assertEquals(text(R.string.drawer_apiaries_no), AppHost.toast());
        assertEquals(text(R.string.title_section_dashboard), host.title());
        pick(host, R.id.nav_labels);
        assertEquals(LabelFragment.class, ((MainActivity) host.top()).getSupportFragmentManager().findFragmentById(R.id.container).getClass());
    }

    @Test
    public void locationShowsTheMapOrSearchesTheAddress() throws Exception {
        Apiary apiary = addApiary("Hill");
        // Registers an app under that package for view intents with the geo scheme, so the
        // location action has somewhere to send its intent.
        AppHost.installApp("com.google.android.apps.maps", Intent.ACTION_VIEW, "geo");
        AppHost host = pick(AppHost.launch().wait(2000).nav(), R.id.nav_location);
        assertEquals(text(R.string.apiary_map_address), AppHost.toast());
        // With no coordinates the address is searched: the space in the address is encoded as %20
        // in a geo query sent to that package.
        assertEquals("geo:0,0?q=Hill%20road", host.sent().get(0).getData().toString());
        assertEquals("com.google.android.apps.maps", host.sent().get(0).getPackage());

        ApiaryDatabase db = new ApiaryDatabase(AppHost.app());
        db.openDatabase();
        // With latitude and longitude set, the location action opens the map screen in "view" mode
        // with the name and coordinates as string extras.
        apiary.setLatitude("45.5");
        apiary.setLongitude("25.1");
        db.updateApiary(apiary);
        pick(host.nav(), R.id.nav_location);
        assertEquals(ReportMapActivity.class, host.top().getClass());
        Intent map = host.top().getIntent();
        assertEquals("view|Hill|45.5|25.1", String.join("|", map.getStringExtra("mode"), map.getStringExtra("name"),
                map.getStringExtra("lat"), map.getStringExtra("lon")));

        host.back();
        // With the latitude and address both empty, only a toast is shown and the sent count stays
        // at one, so no second intent goes out.
        apiary.setLatitude("");
        apiary.setAddress("");
        db.updateApiary(apiary);
        db.close();
        pick(host.nav(), R.id.nav_location);
        assertEquals(text(R.string.apiary_no_address), AppHost.toast());
        assertEquals(1, host.sent().size());
    }

    @Test
    public void backTwiceExitsWhenTheSettingAsksForIt() {
        addApiary("Hill");
        AppHost settings = AppHost.open(SettingsAppActivity.class);
        Fragment screen = ((AppCompatActivity) settings.top()).getSupportFragmentManager().getFragments().get(0);
        ((PreferenceFragmentCompat) screen).findPreference("app_exit").performClick();

        // The first back press only shows the exit toast and keeps the main screen; the second
        // closes it, leaving no top activity.
        AppHost host = AppHost.launch().wait(2000).back();
        assertEquals(text(R.string.app_exit), AppHost.toast());
        assertEquals(MainActivity.class, host.top().getClass());
        assertNull(host.back().top());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void screensWithoutATitleInTheirCodeShowTheirNames() {
        // Class and expected title alternate, so the loop steps by two and reads the title at i +
        // 1.
        Object[] screens = {SettingsActivity.class, "Settings", SettingsPreferencesActivity.class, "Preferences",
                NotificationsActivity.class, "Notifications", SettingsUnitActivity.class, "Units", CalendarActivity.class, "Calendar",
                VoiceActivity.class, "Voice command", ReminderActivity.class, "Reminder", LabelsActivity.class, "Labels",
                LabelActivity.class, "Label", PrintActivity.class, "Print", CommunityActivity.class, "Community"};
        Hives.apiary();
        for (int i = 0; i < screens.length; i += 2) {
            assertEquals(screens[i + 1], AppHost.open((Class<? extends Activity>) screens[i]).title());
        }
        // The details screen needs the id of a stored hive, passed as the "id" extra, and shows
        // the title "Hive".
        assertEquals("Hive", AppHost.open(HiveDetailsActivity.class, "id", Hives.hive("7", h -> { }).getId()).title());
    }

    @Test
    public void theTourTakenAgainFromTheSettingsJustCloses() {
        // With the tour flag already set, going through the tour again closes it without opening
        // the account screen.
        new AppPreferences(AppHost.app()).setProductTourShown(true);
        AppHost host = AppHost.open(ProductTourActivity.class);
        for (int i = 0; i < 7; i++) {
            host.click("producttour_image_next_imageView");
        }
        assertNull(host.top());
    }
}
