/*
 * Drives the report screens through AppHost: the add and edit form, the reports list reached from
 * the side menu or from the dashboard tile, and the map picker. Each test adds an apiary, seeds
 * rows straight into the database with report(), then clicks, types and picks through the Records
 * helpers. It checks toasts, screen text, sent intents and what stored() reads back.
 */
package com.soltavia.apiarybook;

import static com.soltavia.apiarybook.ApiariesFragmentTest.section;
import static com.soltavia.apiarybook.Records.db;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.widget.Spinner;
import android.widget.TextView;

import com.soltavia.apiarybook.model2.Inspection;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ReportsTest {

    /**
     * Seeds a report in the database with fixed hives, coordinates and description, so only date,
     * category and location differ between seeded rows; the CSV and print checks below expect
     * these fixed values.
     */
    private static void report(String date, String category, String location) {
        Inspection r = new Inspection();
        r.setReportDate(date);
        r.setCategory(category);
        r.setHives("2");
        r.setLatitude("45.5");
        r.setLongitude("25.1");
        r.setLocation(location);
        r.setDescription("seen at dawn");
        db(d -> d.insertReport(r));
    }

    private static List<Inspection> stored() {
        // Reads back every stored report through listReports with no filters and ASC order; tests
        // that made one report take row 0.
        return db(d -> d.listReports(null, null, null, "ASC"));
    }

    static String text(AppHost host, String id) {
        return host.<TextView>view(id).getText().toString();
    }

    static Intent last(List<Intent> sent) {
        return sent.get(sent.size() - 1);
    }

    @Test
    public void addsAReportWithADateAndValidPlace() {
        MainActivityTest.addApiary("Hill");
        AppHost host = section("nav_reports").click("reports_button_add");
        // Saving with no date is refused with a toast, so the date has to be picked before a save
        // can succeed.
        host.click("report_button_save");
        assertEquals("Please choose a date", AppHost.toast());
        Records.pickDate(host, "report_date", 2024, 4, 2);
        Records.choose(host, "report_categories_spinner", 2);
        // Latitude 95 lies outside -90..90, so this save is refused and nothing is stored yet.
        host.type("report_hives", "3").type("report_latitude", "95").type("report_longitude", "25.1").click("report_button_save");
        assertEquals("Invalid latitude, Invalid longitude", AppHost.toast());
        host.type("report_latitude", "45.5").type("report_location", "Old mill").click("report_button_save");
        assertEquals("Saved", AppHost.toast());
        // The form stays on the record it just saved, so a second save updates it instead of
        // adding a row; the count of one checked below relies on this.
        host.type("report_description", "two hives gone").click("report_button_save");
        assertEquals("Updated", AppHost.toast());

        assertTrue(host.back().screenText().contains("1 reports"));
        Inspection r = stored().get(0);
        // Month index 4 in pickDate is 0-based, so the stored date shows 05 as its month, and
        // spinner position 2 stored the Theft category.
        assertEquals("02/05/2024 Theft 3 45.5 25.1 Old mill two hives gone", String.join(" ", r.getReportDate(), r.getCategory(),
                r.getHives(), r.getLatitude(), r.getLongitude(), r.getLocation(), r.getDescription()));
    }

    @Test
    public void opensAReportToEditAndDeletesIt() {
        MainActivityTest.addApiary("Hill");
        report("03/04/2024", "Swarm", "Old mill");
        AppHost host = Records.tapRow(section("nav_reports"), "reports_listView", 0);
        assertEquals("03/04/2024 Old mill", text(host, "report_date") + " " + text(host, "report_location"));
        // The form selects the spinner entry of the stored category, and Swarm sits at position 0.
        assertEquals(0, host.<Spinner>view("report_categories_spinner").getSelectedItemPosition());
        host.type("report_hives", "5").click("report_button_save");
        assertEquals("Updated", AppHost.toast());
        assertEquals("5", stored().get(0).getHives());

        Records.confirm(host.click("report_button_delete"));
        assertTrue(host.screenText().contains("No reports"));
        assertEquals(0, stored().size());
    }

    @Test
    public void sectionFiltersReportsByCategoryPrintsAndExportsThem() throws Exception {
        MainActivityTest.addApiary("Hill");
        report("03/04/2024", "Swarm", "Old mill");
        report("05/04/2024", "Theft", "Bridge");
        AppHost host = section("nav_reports");
        assertTrue(host.screenText().contains("2 reports"));
        // Filter row 2 is Theft, so the list keeps one of the two reports and its header shows
        // that category with its count.
        assertTrue(Records.pick(host.menu("action_reports_category"), 2).screenText().contains("Theft - 1 reports"));
        // Export and print both follow the active filter, so the CSV holds the header plus the
        // single Theft row.
        assertEquals(Arrays.asList("Date,Category,Latitude,Longitude,Location,Description", "05/04/2024,Theft,45.5,25.1,Bridge,seen at dawn"),
                Records.exported(host, "Reports"));
        assertEquals("<b>Reports</b><br/>- Date: 05/04/2024; Category: Theft; Latitude: 45.5; Longitude: 25.1; Location: Bridge; "
                + "Description: seen at dawn; <br/>", Records.printed(host));
        // back leaves the print screen, and the all-reports item then clears the filter so both
        // rows return.
        assertTrue(host.back().menu("action_reports_all").screenText().contains("2 reports"));
    }

    @Test
    public void dashboardReportsListFiltersPrintsExportsAndOpensAReport() throws Exception {
        MainActivityTest.addApiary("Hill");
        report("13/04/2024", "Swarm", "Old mill");
        report("05/05/2024", "Theft", "Bridge");
        AppHost host = section("nav_dashboard").click("dashboard_reports_LinearLayout");
        // The dashboard tile opens the list as its own ReportsActivity, with the same filter,
        // print and export menu.
        assertEquals(ReportsActivity.class, host.top().getClass());
        assertTrue(Records.pick(host.menu("action_reports_category"), 0).screenText().contains("Swarm - 1 reports"));
        assertEquals("13/04/2024,Swarm,45.5,25.1,Old mill,seen at dawn", Records.exported(host, "Reports").get(1));
        assertTrue(Records.printed(host).contains("- Date: 13/04/2024; Category: Swarm; "));
        host.back().menu("action_reports_all");
        assertTrue(host.screenText().contains("2 reports"));
        // With the filter cleared, row 1 is the later report, and tapping it opens the form filled
        // from that row.
        assertEquals("Bridge", text(Records.tapRow(host, "reports_listView", 1), "report_location"));
        assertEquals(ReportActivity.class, host.back().click("reports_button_add").top().getClass());
    }

    @Test
    public void aPickedDateStaysWhenTheReportScreenIsRecreated() {
        MainActivityTest.addApiary("Hill");
        ActivityController<ReportActivity> form = Robolectric.buildActivity(ReportActivity.class).setup();
        // The date is set straight on the field, without the dialog, so only keeping the field's
        // text across recreate() is tested.
        form.get().<TextView>findViewById(R.id.report_date).setText("13/04/2024");
        form.recreate();
        assertEquals("13/04/2024", form.get().<TextView>findViewById(R.id.report_date).getText().toString());
    }

    @Test
    public void placeOfAReportIsPickedOnTheMapShownInTheChosenTypeAndOpensInGoogleMaps() throws Exception {
        MainActivityTest.addApiary("Hill");
        // Granting the fine location permission is what lets the map draw the my-location entry
        // checked below.
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        AppHost host = section("nav_reports").click("reports_button_add");
        host.type("report_location", "Old mill").type("report_latitude", "45.5").type("report_longitude", "25.1").click("report_button_map");
        assertEquals(ReportMapActivity.class, host.top().getClass());
        // Maps.ready hands back a list that later map calls keep appending to, which is why drawn
        // is read only after the type is picked.
        List<String> drawn = Maps.ready(host);
        Records.pick(host.menu("action_type"), 1);
        assertEquals(Arrays.asList("my location", "Old mill 45.5,25.1", "type 2"), drawn);

        // Installs a package that answers geo view intents, so the maps menu item has an app to
        // send to.
        AppHost.installApp("com.google.android.apps.maps", Intent.ACTION_VIEW, "geo");
        Intent maps = last(host.menu("action_maps").sent());
        assertEquals("geo:0,0?q=45.5,25.1(Old mill) com.google.android.apps.maps", maps.getData() + " " + maps.getPackage());
        // Tapping the map returns to the form with the tapped point written into the latitude and
        // longitude fields.
        Maps.tap(host, 46.25, 24.75);
        assertEquals(ReportActivity.class, host.top().getClass());
        assertEquals("46.25 24.75", text(host, "report_latitude") + " " + text(host, "report_longitude"));
    }
}
