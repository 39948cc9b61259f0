/*
 * Tests of apiary events and of suggested events. event() writes an event straight into the
 * database with the same start and end date and fixed details, and stored() reads back the events
 * of the current apiary from AppPreferences. The tests cover adding and updating, editing and
 * deleting, the upcoming, past and search filters, export and print, and suggested events loaded
 * through backend(): choosing a country, printing, exporting and sharing them, opening one,
 * setting a reminder and saving it among one's own events.
 */
package com.soltavia.apiarybook;

import static com.soltavia.apiarybook.ApiariesFragmentTest.section;
import static com.soltavia.apiarybook.Records.db;
import static com.soltavia.apiarybook.ReportsTest.last;
import static com.soltavia.apiarybook.ReportsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

import com.soltavia.apiarybook.model2.Task;
import com.soltavia.apiarybook.model2.Trip;
import com.soltavia.apiarybook.util.AppPreferences;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventsTest {

    /**
     * Start and end are the same date, so one value drives both filters.
     */
    private static void event(String start, String name, String apiaryId) {
        Trip e = new Trip();
        e.setStartDate(start);
        e.setEndDate(start);
        e.setName(name);
        e.setLocation("Town hall");
        e.setCountry("France");
        e.setDescription("talks");
        e.setApiaryId(apiaryId);
        db(d -> d.insertEvent(e));
    }

    private static List<Trip> stored() {
        return db(d -> d.listEvents(new AppPreferences(AppHost.app()).getCurrentApiaryId(), null, null, null, null, "ASC"));
    }

    @Test
    public void addsAnEventWithAStartDate() {
        // The apiary id is kept because the saved event is expected to carry it in its last field.
        String apiary = MainActivityTest.addApiary("Hill").getId();
        AppHost host = section("nav_events").click("events_button_add");
        host.type("event_name", "Spring fair").click("event_button_save");
        // Saving with a name but no start date only toasts the date prompt.
        assertEquals("Please choose a date", AppHost.toast());
        // Months are zero-based: year 2024, month 4, day 2 becomes "02/05/2024".
        Records.pickDate(host, "event_start_date", 2024, 4, 2);
        Records.pickDate(host, "event_end_date", 2024, 4, 3);
        host.type("event_location", "Town hall").type("event_country", "France").click("event_button_save");
        assertEquals("Saved", AppHost.toast());
        host.type("event_description", "talks").click("event_button_save");
        assertEquals("Updated", AppHost.toast());

        assertTrue(host.back().screenText().contains("1 events"));
        Trip e = stored().get(0);
        assertEquals("02/05/2024 03/05/2024 Spring fair Town hall France talks " + apiary, String.join(" ", e.getStartDate(),
                e.getEndDate(), e.getName(), e.getLocation(), e.getCountry(), e.getDescription(), e.getApiaryId()));
    }

    @Test
    public void opensAnEventToEditAndDeletesIt() {
        MainActivityTest.addApiary("Hill");
        // The event has no apiary, yet it is still listed under Hill and returned by stored().
        event("03/04/2024", "Spring fair", null);
        AppHost host = Records.tapRow(section("nav_events"), "events_listView", 0);
        assertEquals("03/04/2024 Spring fair", text(host, "event_start_date") + " " + text(host, "event_name"));
        host.type("event_name", "Bee fair").click("event_button_save");
        assertEquals("Updated", AppHost.toast());
        assertEquals("Bee fair", stored().get(0).getName());
        Records.confirm(host.click("event_button_delete"));
        assertTrue(host.screenText().contains("No events"));
        assertEquals(0, stored().size());
    }

    @Test
    public void listsTheApiaryEventsUpcomingOrPastSearchesPrintsAndExports() throws Exception {
        String apiary = MainActivityTest.addApiary("Hill").getId();
        event("03/04/2020", "Spring fair", apiary);
        // The event tied to apiary "999" is not the current one, so the list counts only the other
        // two events.
        event("05/06/2099", "Honey show", null);
        event("05/06/2099", "Other apiary show", "999");
        AppHost host = section("nav_events");
        assertTrue(host.screenText().contains("2 events"));
        // The far-future event is the only upcoming one and the earlier one the only past one.
        assertTrue(host.menu("action_events_upcoming").screenText().contains("Upcoming - 1 events\nHoney show"));
        assertTrue(host.menu("action_events_past").screenText().contains("Past - 1 events\nSpring fair"));
        assertTrue(Records.search(host.menu("action_events_all"), "show").screenText().contains("1 events\nHoney show"));
        // The exported row stops at the description; the apiary id is not a column.
        assertEquals("05/06/2099,05/06/2099,Honey show,Town hall,France,talks", Records.exported(host, "Events").get(1));
        assertEquals("<b>Events</b><br/>- Start: 05/06/2099; End date: 05/06/2099; Name: Honey show; Location: Town hall; "
                + "Country: France; Description: talks<br/>", Records.printed(host));
        assertEquals(NotificationsActivity.class, host.back().menu("action_notifications").top().getClass());
    }

    @Test
    public void suggestedEventsOfTheChosenCountryArePrintedExportedAndShared() throws Exception {
        MainActivityTest.addApiary("Hill");
        AppHost.backend();
        AppHost host = section("nav_events").click("events_suggested_TextView");
        host.waitFor(() -> text(host, "events_suggested_zero").contains("3 events"));
        // Entry 3 of the picker is chosen and confirmed; the list is then expected to show the
        // France events.
        Records.confirm(Records.pick(host.click("events_suggested_button"), 3)).waitFor(() -> host.screenText().contains("Honey and bee products fair France"));
        assertTrue(host.screenText().contains("3 events\nBeekeepers' open apiary days France"));
        assertTrue(host.screenText().contains("Now\nHoney and bee products fair France"));
        assertTrue(Records.exported(host, "Suggested events").get(2).contains(",Honey and bee products fair France,France,France"));
        assertTrue(Records.printed(host).contains("Name: Honey and bee products fair France; Location: France; Country: France<br/>"));
        Intent share = last(host.back().menu("action_share").sent()).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Beekeeping events near you: https://www.beekeeping-app.example/events.html", share.getStringExtra(Intent.EXTRA_TEXT));

        // Removing the active network makes a refresh show the no-connection text instead of
        // events.
        shadowOf((ConnectivityManager) AppHost.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals("No internet connection", text(host.menu("action_refresh"), "events_suggested_zero"));
    }

    @Test
    public void suggestedEventIsSavedAmongMyUpcomingEventsSharedAndReminded() throws Exception {
        MainActivityTest.addApiary("Hill");
        AppHost.backend();
        // Italy is preset as the country option, so the suggested list opens for Italy without
        // picking one.
        new AppPreferences(AppHost.app()).setCountryOption("Italy");
        AppHost host = section("nav_events").click("events_suggested_ImageButton");
        host.waitFor(() -> host.screenText().contains("3 events"));
        Records.tapRow(host, "events_suggested_listView", 1).waitFor(() -> text(host, "event_name").length() > 0);
        assertEquals("Honey and bee products fair Italy", text(host, "event_name"));
        // This event is not marked as happening now.
        assertEquals(View.GONE, host.view("event_isnow").getVisibility());
        String start = text(host, "event_start_date");

        AppHost.installApp("com.google.android.apps.maps", Intent.ACTION_VIEW, "geo");
        // The location button sends a map query built from the event's location.
        assertEquals("geo:0,0?q=Italy", last(host.click("event_location_button").sent()).getData().toString());
        String link = ", https://www.beekeeping-app.example/event.html?id=Italy-2";
        assertEquals("Attending Honey and bee products fair Italy at Italy" + link, shared(host.click("event_suggested_check_in")));
        assertEquals("Honey and bee products fair Italy, " + start + " - " + text(host, "event_end_date") + ", Italy, Italy" + link,
                shared(host.click("event_suggested_share")));

        host.click("event_suggested_reminder").click("reminder_button_save");
        Task reminder = db(d -> d.listTodos(null, null, null, null, null, null, null, null)).get(0);
        assertEquals(start + " Going to Honey and bee products fair Italy", reminder.getStartDate() + " " + reminder.getSubject());

        // Saving the suggested event adds it to the user's own events, which the upcoming filter
        // then lists after two steps back.
        host.click("event_suggested_save");
        assertEquals("Saved", AppHost.toast());
        host.back().back().menu("action_events_upcoming");
        assertTrue(host.screenText(), host.screenText().contains("Upcoming - 1 events\nHoney and bee products fair Italy"));
    }

    private static String shared(AppHost host) {
        // The chooser wraps the real share intent in EXTRA_INTENT, so the text is read from the
        // last one sent.
        return last(host.sent()).<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
    }
}
