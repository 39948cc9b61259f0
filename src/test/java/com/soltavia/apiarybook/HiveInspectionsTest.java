/*
 * Covers the inspection list and form for one hive, through adding, editing and deleting
 * inspections. It also checks how an inspection changes the hive record, the queenless reminder,
 * the weather lookup, and the print, export and graph. A static apiary is set by hive() and read
 * by inspection() and the weather test, so each test calls hive() first.
 */
package com.soltavia.apiarybook;

import static com.soltavia.apiarybook.Records.db;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.soltavia.apiarybook.model2.Apiary;
import com.soltavia.apiarybook.model2.HiveInspection;
import com.soltavia.apiarybook.model2.HiveRecord;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HiveInspectionsTest {

    /**
     * Set by hive() and reused by inspection() and the weather test, which edits its coordinates.
     */
    private static Apiary apiary;

    private static String hive() {
        apiary = MainActivityTest.addApiary("Hill");
        // Returns the new hive's id.
        return Records.hive("7");
    }

    private static AppHost inspections(String hiveId) {
        return AppHost.open(HiveInspectionsActivity.class, "hiveid", hiveId, "hiveno", "7");
    }

    private static List<HiveInspection> stored(String hiveId) {
        return db(d -> d.listHiveInspections(hiveId, "DESC", null));
    }

    /**
     * Inserts an inspection directly, with a fixed description and temper, tied to the apiary set
     * by hive().
     */
    private static void inspection(String hiveId, String date, String strength) {
        HiveInspection i = new HiveInspection();
        i.setInspectionDate(date);
        i.setDescription("calm");
        i.setBeeStrength(strength);
        i.setTemper("nervous");
        i.setHiveId(hiveId);
        i.setApiaryId(apiary.getId());
        db(d -> d.insertHiveInspection(i));
    }

    @Test
    public void addsAnInspectionThatSetsTheHiveStrengthAndKeepsItsHistory() {
        String hive = hive();
        AppHost host = inspections(hive);
        assertTrue(host.screenText().contains("7 - No inspections"));
        host.click("hive_inspections_button_add").click("hive_inspection_button_save");
        assertEquals("Please choose a date", AppHost.toast());
        Records.pickDate(host, "hive_inspection_date", 2024, 4, 12);
        // Two increase clicks give the stored strength of 20.
        host.type("hive_inspection_description", "swarm cells").click("hive_inspection_bees_strength_increase_button")
                .click("hive_inspection_bees_strength_increase_button").click("hive_inspection_button_save");
        assertEquals("Saved", AppHost.toast());
        // Selecting tab 7 shows the others section and hides the details section within the same
        // form.
        host.<TabLayout>view("hive_inspection_tabs").getTabAt(7).select();
        assertEquals(View.VISIBLE, host.view("hive_inspection_others_info").getVisibility());
        assertEquals(View.GONE, host.view("hive_inspection_details_info").getVisibility());
        // The form stays open after the first save, so this save updates the same inspection.
        host.click("hive_inspection_button_save");
        assertEquals("Updated", AppHost.toast());

        assertTrue(host.back().screenText().contains("7 - 1 inspections"));
        HiveInspection saved = stored(hive).get(0);
        assertEquals("12/05/2024 swarm cells 20", saved.getInspectionDate() + " " + saved.getDescription() + " " + saved.getBeeStrength());
        HiveRecord h = db(d -> d.findHive(hive));
        // Saving the inspection also moved the hive's date and strength to those of the
        // inspection.
        assertEquals("12/05/2024 20", h.getHiveDate() + " " + h.getBeeStrength());
        // the second save did not change the strength: one history row
        assertEquals(1, db(d -> d.listHiveHistory(hive, "DESC")).size());
    }

    @Test
    public void opensAnInspectionToEditAndDeletesIt() {
        String hive = hive();
        inspection(hive, "03/04/2024", "40");
        // Tapping row 0 opens the form filled from the stored inspection.
        AppHost host = Records.tapRow(inspections(hive), "hive_inspections_listView", 0);
        assertEquals("03/04/2024", host.<TextView>view("hive_inspection_date").getText().toString());
        assertEquals("40", host.<TextView>view("hive_inspection_bees_strength").getText().toString());
        host.type("hive_inspection_notes", "fed").click("hive_inspection_button_save");
        assertEquals("Updated", AppHost.toast());
        // Editing the notes leaves the other stored fields, such as temper, unchanged.
        assertEquals("fed nervous", stored(hive).get(0).getNotes() + " " + stored(hive).get(0).getTemper());

        Records.confirm(host.click("hive_inspection_button_delete"));
        assertTrue(host.screenText().contains("7 - No inspections"));
        assertEquals(0, stored(hive).size());
    }

    @Test
    public void queenlessInspectionOffersAReminder() {
        AppHost host = inspections(hive()).click("hive_inspections_button_add");
        // The reminder button stays hidden until the queenless box is ticked.
        assertEquals(View.GONE, host.view("hive_inspection_queenless_reminder").getVisibility());
        host.<CheckBox>view("hive_inspection_queenless").performClick();
        host.click("hive_inspection_queenless_reminder");
        assertEquals(ReminderActivity.class, host.top().getClass());
        // The reminder text ends with the hive number.
        assertTrue(host.top().getIntent().getStringExtra("reminderTo").endsWith(" 7"));
    }

    @Test
    public void fillsTheWeatherAtTheApiary() {
        AppHost.backend();
        String hive = hive();
        apiary.setLatitude("45.5");
        apiary.setLongitude("25.1");
        db(d -> d.updateApiary(apiary));
        AppHost host = inspections(hive).click("hive_inspections_button_add").click("hive_inspection_get_weather");
        // The lookup finishes asynchronously, so the test waits until the field has text.
        host.waitFor(() -> host.<TextView>view("hive_inspection_weather").length() > 0);
        // The pattern fixes the format of description, temperature, humidity and wind but not
        // their values.
        assertTrue(host.<TextView>view("hive_inspection_weather").getText().toString().matches(".+, -?[0-9.]+ °C, humidity \\d+%, wind [0-9.]+ m/s"));

        apiary.setLatitude("");
        db(d -> d.updateApiary(apiary));
        // The field is emptied first, so the later checks show that nothing new was written.
        host.type("hive_inspection_weather", "").click("hive_inspection_get_weather");
        assertEquals(AppHost.app().getString(R.string.weather_no_location), AppHost.toast());
        // With no active network the lookup stops with a toast and leaves the field empty.
        shadowOf((ConnectivityManager) AppHost.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        host.click("hive_inspection_get_weather");
        assertEquals("No internet connection", AppHost.toast());
        assertEquals("", host.<TextView>view("hive_inspection_weather").getText().toString());
    }

    @Test
    public void printsExportsAndGraphsTheInspections() throws Exception {
        String hive = hive();
        inspection(hive, "03/04/2024", "40");
        AppHost host = inspections(hive);
        List<String> csv = Records.exported(host, "Inspections");
        // The export holds a header plus the one inspection.
        assertEquals(2, csv.size());
        // The temper is exported capitalised although it is stored in lower case; the row itself
        // is the failure message.
        assertTrue(csv.get(1), csv.get(1).startsWith("7,03/04/2024,calm,Nervous,"));
        // The strength cell is exported quoted, with a percent sign and a trailing separator.
        assertTrue(csv.get(1), csv.get(1).contains(",\"40%; \","));
        String html = Records.printed(host);
        assertTrue(html, html.contains("- Hive no.: 7; Date: 03/04/2024; Description: calm; Temper: Nervous; "));
        // The graph menu passes the hive id on to the graph screen.
        host.back().menu("action_graph");
        assertEquals(HiveInspectionsGraphActivity.class, host.top().getClass());
        assertEquals(hive, host.top().getIntent().getStringExtra("hiveid"));
    }
}
