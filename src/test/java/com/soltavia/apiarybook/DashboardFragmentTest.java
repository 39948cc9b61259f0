/*
 * Tests of the dashboard on the main screen. The apiary helper stores an apiary with owner and
 * coordinates and makes it current, and tests seed records through ApiaryDatabase, launch the app,
 * give it two seconds, then read the card texts. They cover the latest-record cards, falling back
 * when the current apiary id points nowhere, picking another apiary, every link and tab, hiding a
 * card in settings, the check-in and app shares, the banner, and the cards shown after an upgrade.
 * AppPreferences is the state the tests check between steps: the current apiary id and the
 * package-upgraded flag.
 */
package com.soltavia.apiarybook;

import static com.soltavia.apiarybook.ApiaryActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.TransitionDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;

import com.google.android.material.tabs.TabLayout;
import com.soltavia.apiarybook.database.ApiaryDatabase;
import com.soltavia.apiarybook.dialog.NewsletterDialogFragment;
import com.soltavia.apiarybook.model2.Apiary;
import com.soltavia.apiarybook.model2.InspectionRecord;
import com.soltavia.apiarybook.model2.Note;
import com.soltavia.apiarybook.model2.Task;
import com.soltavia.apiarybook.model2.TreatmentRecord;
import com.soltavia.apiarybook.util.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DashboardFragmentTest {

    /** Stores an apiary with an owner and a place, and makes it the current one. */
    static Apiary apiary(String name, String owner, String lat, String lon) {
        // The setters change only the object; updateApiary writes owner and coordinates back to
        // the row that addApiary created.
        Apiary apiary = MainActivityTest.addApiary(name);
        apiary.setOwner(owner);
        apiary.setLatitude(lat);
        apiary.setLongitude(lon);
        ApiaryDatabase db = new ApiaryDatabase(AppHost.app());
        db.openDatabase();
        db.updateApiary(apiary);
        db.close();
        return apiary;
    }

    private static String shown(AppHost host, String id) {
        return host.<TextView>view(id).getText().toString();
    }

    /**
     * Shares go through a chooser, so the last sent intent wraps the real one in EXTRA_INTENT.
     */
    private static Intent shared(AppHost host) {
        return host.sent().get(host.sent().size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void showsTheApiaryAndItsLatestRecords() {
        String id = apiary("Hill", "Ann", "", "").getId();
        ApiaryDatabase db = new ApiaryDatabase(AppHost.app());
        db.openDatabase();
        String[][] todos = {{"01/05/2024", "Clean frames"}, {"03/05/2024", "Feed"}, {"02/06/2024", "Check queen"}, {"04/05/2024", "Add super"}};
        for (String[] t : todos) {
            Task todo = new Task();
            todo.setApiaryId(id);
            todo.setStartDate(t[0]);
            todo.setSubject(t[1]);
            db.insertTodo(todo);
        }
        // Of the two notes only the one from the later year is expected on the card.
        for (String[] n : new String[][] {{"05/05/2024", "Swarm seen"}, {"01/04/2025", "Spring check"}}) {
            Note note = new Note();
            note.setApiaryId(id);
            note.setNoteDate(n[0]);
            note.setTitle(n[1]);
            db.insertNote(note);
        }
        TreatmentRecord treatment = new TreatmentRecord();
        treatment.setApiaryId(id);
        treatment.setTreatmentDate("06/05/2024");
        treatment.setDisease("Varroa");
        db.insertTreatment(treatment);
        InspectionRecord check = new InspectionRecord();
        check.setApiaryId(id);
        check.setCheckDate("07/05/2024");
        // The examined count "12" is shown in brackets after the check date.
        check.setExamined("12");
        db.insertVeterinaryCheck(check);
        db.close();

        AppHost host = AppHost.launch().wait(2000);
        assertTrue(shown(host, "dashboard_welcome_TextView").endsWith(" Ann"));
        // "Hill road" is the address stored by addApiary, shown after the apiary name.
        assertEquals("Hill Hill road", shown(host, "dashboard_apiary_TextView"));
        assertEquals(text(R.string.dashboard_todo_last) + "\n- 02/06/2024 Check queen\n- 04/05/2024 Add super\n- 03/05/2024 Feed",
                shown(host, "dashboard_todolist_TextView"));
        assertEquals(text(R.string.dashboard_note_last) + " 01/04/2025 Spring check", shown(host, "dashboard_notes_TextView"));
        assertEquals(text(R.string.dashboard_treatments_last) + " 06/05/2024 - Varroa", shown(host, "dashboard_treatments_TextView"));
        assertEquals(text(R.string.dashboard_veterinary_check_last) + " 07/05/2024 (12)", shown(host, "dashboard_veterinary_checks_TextView"));
    }

    @Test
    public void fallsBackToAnotherApiaryOrAsksForTheFirstOne() {
        Apiary hill = apiary("Hill", "Ann", "45.5", "25.1");
        // Id 99 matches no apiary, so launch is expected to switch to Hill, toast apiary_select
        // with its name and store Hill's id.
        new AppPreferences(AppHost.app()).setCurrentApiaryId("99");
        AppHost host = AppHost.launch().wait(2000);
        assertEquals(text(R.string.apiary_select) + " Hill", AppHost.toast());
        assertEquals(hill.getId(), new AppPreferences(AppHost.app()).getCurrentApiaryId());
        // Hill has coordinates, so the location line opens the map report.
        assertEquals(ReportMapActivity.class, host.click("dashboard_location_TextView").top().getClass());
        host.back();
        assertEquals(View.GONE, host.view("dashboard_apiary_add_button").getVisibility());

        ApiaryDatabase db = new ApiaryDatabase(AppHost.app());
        db.openDatabase();
        // The apiary is deleted behind the screen's back; the round trip to help and back is what
        // brings the dashboard up again and shows the no-apiary state, with the current id reset
        // to "0".
        db.deleteApiary(Integer.parseInt(hill.getId()));
        db.close();
        host.click("dashboard_help_LinearLayout").back();
        assertEquals(text(R.string.dashboard_no_apiary), shown(host, "dashboard_welcome_TextView"));
        assertEquals("0", new AppPreferences(AppHost.app()).getCurrentApiaryId());
        host.click("dashboard_todolist_add_button");
        assertEquals(text(R.string.drawer_apiaries_no), AppHost.toast());
        assertEquals(MainActivity.class, host.click("dashboard_location_TextView").top().getClass());
        assertEquals(ApiaryActivity.class, host.click("dashboard_apiary_add_button").top().getClass());
    }

    @Test
    public void pickingAnotherApiaryRefreshesTheCardsAndTheDrawer() {
        Apiary hill = apiary("Hill", "Ann", "", "");
        // Vale is added last and becomes current, so the welcome ends with its owner, Bob.
        apiary("Vale", "Bob", "", "");
        AppHost host = AppHost.launch().wait(2000);
        assertTrue(shown(host, "dashboard_welcome_TextView").endsWith(" Bob"));
        host.click("dashboard_apiaries_ImageButton");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        host.settle();
        assertEquals(hill.getId(), new AppPreferences(AppHost.app()).getCurrentApiaryId());
        assertTrue(shown(host, "dashboard_welcome_TextView").endsWith(" Ann"));
        // The drawer header must follow the new choice as well as the cards.
        assertEquals("Hill", shown(host, "nav_apiary"));
    }

    @Test
    public void linksAndTabsOpenTheirScreens() {
        apiary("Hill", "Ann", "45.5", "25.1");
        AppHost host = AppHost.launch().wait(2000);
        Activity main = host.top();
        // The array alternates a trigger and the screen it must open; a String trigger is a view
        // id to click, an Integer is the index of a dashboard tab to select.
        Object[] links = {"dashboard_todolist_add_button", ToDoActivity.class, "dashboard_notes_add_button", NoteActivity.class,
                "dashboard_treatments_add_button", TreatmentActivity.class, "dashboard_veterinary_checks_add_button", VeterinaryCheckActivity.class,
                "dashboard_weather_TextView", WeatherActivity.class, "dashboard_hive_TextView", HiveActivity.class,
                "dashboard_note_TextView", NoteActivity.class, "dashboard_location_TextView", ReportMapActivity.class,
                "dashboard_calendar_LinearLayout", CalendarActivity.class,
                "dashboard_hives_graph_LinearLayout", HivesGraphActivity.class, "dashboard_beehives_graph_LinearLayout", BeehivesGraphActivity.class,
                "dashboard_stats_LinearLayout", StatsActivity.class, "dashboard_reports_LinearLayout", ReportsActivity.class,
                "dashboard_help_LinearLayout", HelpActivity.class, "dashboard_doing_LinearLayout", DoingActivity.class,
                "dashboard_speech_LinearLayout", VoiceActivity.class, "dashboard_voice_ImageButton", VoiceActivity.class, 1, CommunityActivity.class, 2, AcademyActivity.class,
                // the notifications ask for an account first
                3, CloudSyncActivity.class, 4, AccountActivity.class};
        // i steps by two so links[i] is always a trigger and links[i + 1] its expected screen.
        for (int i = 0; i < links.length; i += 2) {
            if (links[i] instanceof String) {
                host.click((String) links[i]);
            } else {
                host.<TabLayout>view("dashboard_TabLayout").getTabAt((Integer) links[i]).select();
                host.settle();
            }
            // The trigger is the failure message, so a failing run names the link.
            assertEquals(String.valueOf(links[i]), links[i + 1], host.top().getClass());
            // Every screen above main is finished so the next trigger starts from the dashboard.
            while (host.top() != main) {
                host.top().finish();
                host.settle();
            }
        }
    }

    @Test
    public void cardsCanBeHiddenInTheSettings() {
        apiary("Hill", "Ann", "", "");
        AppHost settings = AppHost.open(SettingsDashboardActivity.class);
        // The first fragment of the settings screen is the preference screen; clicking
        // "dashboard_notes" is expected to hide only the notes card.
        Fragment screen = ((AppCompatActivity) settings.top()).getSupportFragmentManager().getFragments().get(0);
        ((PreferenceFragmentCompat) screen).findPreference("dashboard_notes").performClick();
        AppHost host = AppHost.launch().wait(2000);
        assertEquals(View.GONE, host.view("dashboard_notes_LinearLayout").getVisibility());
        assertEquals(View.VISIBLE, host.view("dashboard_treatments_LinearLayout").getVisibility());
    }

    @Test
    public void checkInSharesWhereTheBeekeeperIs() {
        Apiary hill = apiary("Hill", "Ann", "45.5", "25.1");
        AppHost host = AppHost.launch().wait(2000).click("dashboard_checkin_LinearLayout");
        // The check-in text is owner, subject, apiary name and address, then the maps prefix
        // followed by latitude and longitude.
        assertEquals("Ann " + text(R.string.checkin_share_subject) + " Hill, Hill road - " + text(R.string.checkin_share_google_maps) + "45.5,25.1",
                shared(host).getStringExtra(Intent.EXTRA_TEXT));

        // Without a latitude the check-in falls back to the address, with its space written as
        // "+".
        hill.setLatitude("");
        ApiaryDatabase db = new ApiaryDatabase(AppHost.app());
        db.openDatabase();
        db.updateApiary(hill);
        db.close();
        host.click("dashboard_checkin_LinearLayout");
        assertTrue(shared(host).getStringExtra(Intent.EXTRA_TEXT).endsWith(" - " + text(R.string.checkin_share_google_maps) + "Hill+road"));
    }

    @Test
    public void sharesTheAppByCopyOrThroughAnotherApp() {
        apiary("Hill", "Ann", "", "");
        AppHost host = AppHost.launch().wait(2000).menu("action_share");
        DialogFragment sheet = (DialogFragment) ((AppCompatActivity) host.top()).getSupportFragmentManager().findFragmentByTag("ShareBottomSheet");
        // Copy puts the share text, a space and the store link on the clipboard and toasts
        // action_copied.
        sheet.getDialog().findViewById(R.id.share_copy_info).performClick();
        host.settle();
        String text = text(R.string.about_share_googleplay);
        String link = text(R.string.about_share_googleplay_url);
        ClipboardManager clipboard = (ClipboardManager) AppHost.app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(text + " " + link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(text(R.string.action_copied), AppHost.toast());

        host.menu("action_share");
        sheet = (DialogFragment) ((AppCompatActivity) host.top()).getSupportFragmentManager().findFragmentByTag("ShareBottomSheet");
        // More options sends a chooser carrying the same text and the share subject.
        sheet.getDialog().findViewById(R.id.share_more_options).performClick();
        host.settle();
        assertEquals(text(R.string.about_share_subject), shared(host).getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(text + " " + link, shared(host).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theAdvertisersBannerOpensTheirPage() throws Exception {
        // backend() is set up before launch; the test then waits until the banner's drawable
        // becomes a TransitionDrawable before clicking it.
        AppHost.backend();
        AppHost.installApp("com.android.browser", Intent.ACTION_VIEW, "https");
        apiary("Hill", "Ann", "", "");
        AppHost host = AppHost.launch().wait(2000);
        ImageView banner = host.view("dashboard_ads_ImageView");
        host.waitFor(() -> banner.getDrawable() instanceof TransitionDrawable);
        host.click("dashboard_ads_LinearLayout");
        String page = host.sent().get(0).getDataString();
        assertTrue(page, page.startsWith("https://ads.app-host.example/ads/"));
    }

    @Test
    public void afterAnUpgradeShowsTheNewsCardsOnce() throws Exception {
        AppHost.installApp("com.android.email", Intent.ACTION_SENDTO, "mailto");
        apiary("Hill", "Ann", "", "");
        // The package-replaced broadcast marks the app as upgraded, which is the state that shows
        // all five cards.
        AppHost.app().sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(AppHost.app().getPackageName()));
        AppHost host = AppHost.launch().wait(2000);
        for (String card : new String[] {"info", "whatsnew", "newsletter", "backup", "subscription"}) {
            assertEquals(card, View.VISIBLE, host.view("dashboard_" + card + "_LinearLayout").getVisibility());
        }
        // The rate intent is sent first and the feedback mail second; the mail app installed above
        // lets the mail intent resolve.
        host.click("dashboard_rate_Button").click("dashboard_review_Button");
        assertEquals("market://details?id=com.soltavia.apiarybook", host.sent().get(0).getDataString());
        assertEquals(text(R.string.title_section_feedback), host.sent().get(1).getStringExtra(Intent.EXTRA_SUBJECT));
        host.click("dashboard_subscribe_button");
        assertTrue(((AppCompatActivity) host.top()).getSupportFragmentManager().findFragmentByTag("NewsletterDialogFragment") instanceof NewsletterDialogFragment);
        host.click("dashboard_info_ImageButton");
        assertEquals(View.GONE, host.view("dashboard_info_LinearLayout").getVisibility());
        assertEquals(CloudBackupActivity.class, host.click("dashboard_backup_button").top().getClass());

        // The first launch after the upgrade clears the flag, so the next launch hides the
        // what's-new card.
        assertFalse(new AppPreferences(AppHost.app()).getPackageUpgraded());
        host = AppHost.launch().wait(2000);
        assertEquals(View.GONE, host.view("dashboard_whatsnew_LinearLayout").getVisibility());
    }

    @Test
    public void rateWithoutAStoreAppKeepsTheDashboard() {
        apiary("Hill", "Ann", "", "");
        AppHost.app().sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(AppHost.app().getPackageName()));
        AppHost host = AppHost.launch().wait(2000);
        // With checkActivities on, Robolectric refuses intents that no installed app can handle;
        // no store app is installed here, so rating has to leave MainActivity on top.
        shadowOf(AppHost.app()).checkActivities(true);
        assertEquals(MainActivity.class, host.click("dashboard_rate_Button").top().getClass());
    }
}
