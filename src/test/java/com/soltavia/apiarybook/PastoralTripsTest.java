/*
 * Robolectric tests that drive the pastoral trips screens through AppHost and check both the
 * toasts and what the database holds afterwards. Each test first creates an apiary named Hill and
 * keeps its id in the static apiary field, which trip() and stored() both read, so that field must
 * be set before either helper runs. Trips are either typed into the form or seeded straight into
 * the database through trip(), then read back with stored(). The map test also follows the form
 * out to the map screen and back.
 */
package com.soltavia.apiarybook;

import static com.soltavia.apiarybook.ApiariesFragmentTest.section;
import static com.soltavia.apiarybook.Records.db;
import static com.soltavia.apiarybook.ReportsTest.last;
import static com.soltavia.apiarybook.ReportsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Spinner;

import com.soltavia.apiarybook.model2.HiveTransport;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PastoralTripsTest {

    /**
     * Id of the apiary the current test created; reassigned at the start of every test, so it
     * never carries over from an earlier test.
     */
    private static String apiary;

    /**
     * Seeds one trip directly into the database. Only the departure date, harvest type and hive
     * count vary; counties, destination date, scope and notes are fixed, which is why the export
     * and print strings below can name Brasov, Tulcea, 20/04/2024 and "by truck".
     */
    private static void trip(String date, String harvest, String hives) {
        HiveTransport t = new HiveTransport();
        t.setDepartureDate(date);
        t.setDepartureCounty("Brasov");
        t.setDestinationDate("20/04/2024");
        t.setDestinationCounty("Tulcea");
        t.setHarvestType(harvest);
        t.setHiveNo(hives);
        t.setScope("Pollination");
        t.setNotes("by truck");
        t.setApiaryId(apiary);
        // Reads the apiary field at call time, so a trip always lands in the apiary of the current
        // test.
        db(d -> d.insertPastoralTrip(t));
    }

    /**
     * Lists the trips of the current apiary with every other filter left null, as the tests use it
     * to read back what was saved.
     */
    private static List<HiveTransport> stored() {
        return db(d -> d.listPastoralTrips(apiary, null, null, null, null));
    }

    /**
     * Creates the apiary before opening the section, so the list screen and stored() both see the
     * same apiary.
     */
    private static AppHost trips() {
        apiary = MainActivityTest.addApiary("Hill").getId();
        return section("nav_pastoral_trips");
    }

    @Test
    public void addsATripWithADepartureDateAndValidPlaces() {
        // The form is opened empty, so the first save has no departure date and is rejected before
        // any coordinate is checked.
        AppHost host = trips().click("pastoral_trips_button_add");
        host.click("pastoral_trip_button_save");
        assertEquals("Departure: Please choose a date", AppHost.toast());
        // The month argument counts from zero: 3 gives April, which is why the stored date
        // asserted at the end reads 02/04/2024.
        Records.pickDate(host, "pastoral_trip_departure_date", 2024, 3, 2);
        host.type("pastoral_trip_departure_latitude", "95").type("pastoral_trip_departure_longitude", "25.1").click("pastoral_trip_button_save");
        // Departure is checked before destination, so the destination message can only appear once
        // the departure pair passes.
        assertEquals("Departure: Invalid latitude, Invalid longitude", AppHost.toast());
        host.type("pastoral_trip_departure_latitude", "45.6").type("pastoral_trip_destination_latitude", "45.1").click("pastoral_trip_button_save");
        assertEquals("Destination: Invalid latitude, Invalid longitude", AppHost.toast());
        host.type("pastoral_trip_destination_longitude", "28.8").type("pastoral_trip_destination_county", "Tulcea")
                .type("pastoral_trip_harvest_type", "Acacia").type("pastoral_trip_hiveno", "40");
        // Scope item 2 is what ends up stored as Wintering in the final assertion; in the next
        // test, a stored Pollination shows as position 1.
        Records.pickDate(Records.choose(host, "pastoral_trip_scope_spinner", 2), "pastoral_trip_destination_date", 2024, 3, 3);
        host.click("pastoral_trip_button_save");
        assertEquals("Saved", AppHost.toast());
        // A second save on the same form reports Updated and the list still counts one trip, so
        // after the first save the form keeps the new record's id and updates it rather than
        // inserting again.
        host.type("pastoral_trip_notes", "by truck").click("pastoral_trip_button_save");
        assertEquals("Updated", AppHost.toast());

        assertTrue(host.back().screenText().contains("1 pastoral trips"));
        HiveTransport t = stored().get(0);
        // Joins every stored field with spaces in the form's order, so one mismatch names the
        // whole record in the failure message.
        assertEquals("02/04/2024 45.6 25.1 03/04/2024 Tulcea 45.1 28.8 Acacia 40 Wintering by truck", String.join(" ", t.getDepartureDate(),
                t.getDepartureLatitude(), t.getDepartureLongitude(), t.getDestinationDate(), t.getDestinationCounty(), t.getDestinationLatitude(),
                t.getDestinationLongitude(), t.getHarvestType(), t.getHiveNo(), t.getScope(), t.getNotes()));
    }

    @Test
    public void opensATripToEditAndDeletesIt() {
        apiary = MainActivityTest.addApiary("Hill").getId();
        trip("02/04/2024", "Acacia", "40");
        // Tapping the first row opens the seeded trip in the form, filled from the database.
        AppHost host = Records.tapRow(section("nav_pastoral_trips"), "pastoral_trips_listView", 0);
        assertEquals("02/04/2024 Brasov Acacia", text(host, "pastoral_trip_departure_date") + " "
                + text(host, "pastoral_trip_departure_county") + " " + text(host, "pastoral_trip_harvest_type"));
        // Position 1 is where the spinner shows the Pollination scope set by trip().
        assertEquals(1, host.<Spinner>view("pastoral_trip_scope_spinner").getSelectedItemPosition());
        host.type("pastoral_trip_hiveno", "36").click("pastoral_trip_button_save");
        assertEquals("Updated", AppHost.toast());
        assertEquals("36", stored().get(0).getHiveNo());
        // Delete asks for confirmation first; Records.confirm accepts it, and the form then
        // returns to an empty list.
        Records.confirm(host.click("pastoral_trip_button_delete"));
        assertTrue(host.screenText().contains("No pastoral trips"));
        assertEquals(0, stored().size());
    }

    @Test
    public void listsTripsSearchesByHarvestPrintsAndExports() throws Exception {
        apiary = MainActivityTest.addApiary("Hill").getId();
        trip("02/04/2024", "Acacia", "40");
        trip("02/06/2024", "Lime", "12");
        AppHost host = section("nav_pastoral_trips");
        assertTrue(host.screenText().contains("2 pastoral trips"));
        // Searching "lim" matches the harvest type Lime regardless of case and leaves one trip of
        // the two.
        assertTrue(Records.search(host, "lim").screenText().contains("1 pastoral trips"));
        // The export and the printout both follow the search above: only the Lime trip appears,
        // after a header row in the export.
        assertEquals(Arrays.asList("Departure Date,Departure County,Destination Date,Destination County,Harvest type,Hives,Notes",
                "02/06/2024,Brasov,20/04/2024,Tulcea,Lime,12,by truck"), Records.exported(host, "Pastoral trips"));
        assertEquals("<b>Pastoral trips</b><br/>- Date: 02/06/2024; County: Brasov; Date: 20/04/2024; County: Tulcea; Harvest type: Lime; "
                + "Hives: 12; Notes: by truck<br/>", Records.printed(host));
    }

    @Test
    public void departureAndDestinationArePickedOnTheMap() throws Exception {
        AppHost host = trips().click("pastoral_trips_button_add");
        host.type("pastoral_trip_departure_county", "Brasov").click("pastoral_trip_departure_button_map");
        // The map screen receives the mode "edit" and the typed county as its name.
        assertEquals("edit Brasov", host.top().getIntent().getStringExtra("mode") + " " + host.top().getIntent().getStringExtra("name"));
        // Departure has no coordinates yet, so the map draws nothing.
        assertEquals(Arrays.asList(), Maps.ready(host));
        // A tap at 0,0 is treated as no location and leaves the form fields untouched.
        Maps.tap(host, 0, 0);
        assertEquals("No location selected", AppHost.toast());
        Maps.tap(host, 45.6, 25.5);
        // The tap at 45.6,25.5 closes the map and writes those coordinates back into the departure
        // fields.
        assertEquals("45.6 25.5", text(host, "pastoral_trip_departure_latitude") + " " + text(host, "pastoral_trip_departure_longitude"));

        host.type("pastoral_trip_destination_latitude", "45.1").type("pastoral_trip_destination_longitude", "28.8")
                .type("pastoral_trip_destination_county", "Tulcea").click("pastoral_trip_destination_button_map");
        // The returned list keeps recording after this call: the marker for the typed destination
        // comes first, and the map type picked next is appended to the same list.
        List<String> drawn = Maps.ready(host);
        Records.pick(host.menu("action_type"), 2);
        assertEquals(Arrays.asList("Tulcea 45.1,28.8", "type 3"), drawn);
        // A maps app is installed that handles view intents for geo URIs, so the maps action has
        // somewhere to send its intent.
        AppHost.installApp("com.google.android.apps.maps", Intent.ACTION_VIEW, "geo");
        // The intent uses the geo URI form with 0,0 as centre and the destination's coordinates
        // plus county label as the query.
        assertEquals("geo:0,0?q=45.1,28.8(Tulcea)", last(host.menu("action_maps").sent()).getData().toString());
        Maps.tap(host, 45.2, 28.7);
        // A tap on the destination map changes only the destination pair; the departure pair
        // picked earlier stays 45.6 25.5.
        assertEquals("45.6 25.5 45.2 28.7", text(host, "pastoral_trip_departure_latitude") + " " + text(host, "pastoral_trip_departure_longitude")
                + " " + text(host, "pastoral_trip_destination_latitude") + " " + text(host, "pastoral_trip_destination_longitude"));
    }
}
