/*
 * Robolectric tests for queen rearings: saving one, the steps planned from its start, editing and
 * deleting it with its steps, export and print, and the calendar for today. rearing() seeds a
 * rearing and a single step on the same day straight into the database, and steps() reads a
 * rearing's steps back in ASC order. Saving from the form needs a signed-in member passed true, as
 * the first two tests show side by side. The static apiary field is set before every test and
 * scopes every helper query.
 */
package com.soltavia.apiarybook;

import static com.soltavia.apiarybook.ApiariesFragmentTest.section;
import static com.soltavia.apiarybook.Records.db;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.soltavia.apiarybook.model2.Activity2;
import com.soltavia.apiarybook.model2.RearingTask;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The queen rearings section, a rearing with its planned steps, and the rearing calendar. */
@RunWith(RobolectricTestRunner.class)
public class RearingsTest {

    /**
     * Id of the apiary created before each test; both helpers read it.
     */
    private static String apiary;

    @Before
    public void apiary() {
        apiary = MainActivityTest.addApiary("Hill").getId();
    }

    /** A rearing with one step on the day, as an earlier save left it; returns its id. */
    private static String rearing(String name, String day) {
        // The stored start value Eggs is exported as "From the eggs", and the step name EggsLaid
        // is shown on the calendar as "Eggs laid".
        Activity2 r = new Activity2();
        r.setStartDate(day);
        r.setName(name);
        r.setType("Grafting");
        r.setStartDay("Eggs");
        r.setNotes("early");
        r.setCompleted("false");
        r.setApiaryId(apiary);
        // The step needs the rearing's id, so the rearing is inserted first.
        String id = db(d -> d.insertRearing(r)).getId();
        RearingTask step = new RearingTask();
        step.setEventDate(day);
        step.setName("EggsLaid");
        step.setNotes("");
        step.setCompleted("false");
        step.setRearingId(id);
        step.setApiaryId(apiary);
        db(d -> d.insertRearingEvent(step));
        return id;
    }

    private static List<RearingTask> steps(String rearingId) {
        return db(d -> d.listRearingEvents(apiary, rearingId, null, null, "ASC"));
    }

    private static String text(AppHost host, String id) {
        return host.<TextView>view(id).getText().toString();
    }

    @Test
    public void savingARearingNeedsASubscription() {
        // Date is checked first, then name, then the subscription.
        AppHost host = section("nav_rearings").click("rearings_button_add").click("rearing_button_save");
        assertEquals("Please choose a date", AppHost.toast());
        Records.pickDate(host, "rearing_date", 2024, 4, 12).click("rearing_button_save");
        assertEquals("Please enter a name", AppHost.toast());
        host.type("rearing_name", "Spring").click("rearing_button_save");
        // Without a signed-in member, a valid form shows the subscription tip, stays open and
        // stores nothing.
        assertTrue(Members.subscriptionTip(host));
        assertEquals(RearingActivity.class, host.top().getClass());
        assertEquals(0, db(d -> d.listRearings(apiary, null, null, null, null, "DESC")).size());
    }

    @Test
    public void newRearingPlansItsStepsWhichAreThenTickedOffOrDropped() throws Exception {
        // With a member signed in and passed true, the same kind of save goes through.
        Members.signedIn("Rita", true);
        AppHost host = section("nav_rearings").click("rearings_button_add").type("rearing_name", "Spring");
        // Month 4 counts from zero, so the start date is 12/05/2024; type item 1 and start item 1
        // produce the ten-step plan checked below.
        Records.choose(Records.choose(Records.pickDate(host, "rearing_date", 2024, 4, 12), "rearing_type", 1), "rearing_start", 1);
        host.click("rearing_button_save");
        assertEquals("Saved", AppHost.toast());
        assertTrue(host.screenText().contains("1 rearings"));
        Activity2 spring = db(d -> d.listRearings(apiary, null, null, null, null, "DESC")).get(0);
        List<RearingTask> planned = steps(spring.getId());
        assertEquals(10, planned.size());
        // The plan begins with Grafting on the start date and ends ten steps later with
        // Introduction on 17/06/2024.
        assertEquals("Grafting 12/05/2024", planned.get(0).getName() + " " + planned.get(0).getEventDate());
        assertEquals("Introduction 17/06/2024", planned.get(9).getName() + " " + planned.get(9).getEventDate());

        Records.tapRow(host, "rearings_listView", 0);
        assertEquals("Spring - Cell cup kit\n12/05/2024 - From grafting\n", text(host, "rearing_details_info"));
        host.click("rearing_details_events");
        assertTrue(host.screenText().contains("Spring - 10 steps"));
        Records.tapRow(host, "rearing_events_listView", 0);
        // The step stored as Grafting is shown as "Graft the larvae"; the stored name is kept as
        // is after the update.
        assertEquals("Spring Graft the larvae 12/05/2024", text(host, "rearing_event_rearing") + " " + text(host, "rearing_event_name")
                + " " + text(host, "rearing_event_date"));
        host.<CheckBox>view("rearing_event_completed").setChecked(true);
        host.type("rearing_event_notes", "32 cups").click("rearing_event_save");
        assertEquals("Updated", AppHost.toast());
        assertEquals("true 32 cups Grafting", steps(spring.getId()).get(0).getCompleted() + " " + steps(spring.getId()).get(0).getNotes()
                + " " + steps(spring.getId()).get(0).getName());
        Records.confirm(host.click("rearing_event_delete"));
        // Deleting a step shrinks the count from 10 to 9 in the step list header.
        assertTrue(host.screenText().contains("Spring - 9 steps"));
    }

    @Test
    public void rearingIsRenamedWithItsPlanFixedThenDeletedWithItsSteps() throws Exception {
        Members.signedIn("Rob", true);
        String id = rearing("Spring", "01/04/2024");
        AppHost host = AppHost.open(RearingDetailsActivity.class, "id", id).click("rearing_details_details");
        // For an existing rearing the date is disabled and the type spinner hidden, with the
        // stored type shown as a hint, so only name and notes can change.
        assertFalse(host.view("rearing_date").isEnabled());
        assertEquals(View.GONE, host.view("rearing_type").getVisibility());
        assertEquals("Grafting", text(host, "rearing_type_hint"));
        host.type("rearing_name", "Summer").click("rearing_button_save");
        assertEquals("Updated", AppHost.toast());
        // Saving an existing rearing returns to its details screen.
        assertEquals(RearingDetailsActivity.class, host.top().getClass());
        assertEquals("Summer 01/04/2024 Grafting", db(d -> d.findRearing(id)).getName() + " " + db(d -> d.findRearing(id)).getStartDate()
                + " " + db(d -> d.findRearing(id)).getType());

        Records.confirm(host.menu("action_rearing_delete"));
        assertNull(host.top());
        assertEquals(0, db(d -> d.listRearings(apiary, null, null, null, null, "DESC")).size());
        // Deleting the rearing also removes its steps.
        assertEquals(0, steps(id).size());
    }

    @Test
    public void detailsShowTheRearingAsEditedAndCloseWhenItIsDeleted() throws Exception {
        Members.signedIn("Rob", true);
        String id = rearing("Spring", "01/04/2024");
        AppHost host = AppHost.open(RearingDetailsActivity.class, "id", id).click("rearing_details_details");
        host.type("rearing_name", "Summer").click("rearing_button_save");
        // The details screen shows the new name right after the form saves.
        assertEquals("Summer", text(host, "rearing_details_number"));
        host.click("rearing_details_events");
        // The step list header uses the rearing's current name.
        assertTrue(host.screenText().contains("Summer - 1 steps"));
        // Deleting from the form closes every screen above it, so no details screen is left
        // showing the deleted rearing.
        Records.confirm(host.back().click("rearing_details_details").click("rearing_button_delete"));
        assertNull(host.top());
    }

    @Test
    public void rearingsAndTheirStepsArePrintedAndExported() throws Exception {
        rearing("Spring", "01/04/2024");
        rearing("Summer", "01/06/2024");
        AppHost host = section("nav_rearings");
        // The search narrows the two rearings to Summer, and the export and printout that follow
        // cover that rearing only.
        assertTrue(Records.search(host, "Sum").screenText().contains("1 rearings"));
        // Columns are date, type, name, start and notes; the start Eggs is written out as "From
        // the eggs".
        assertEquals("01/06/2024,Grafting,Summer,From the eggs,early", Records.exported(host, "Queen rearing").get(1));
        assertEquals("<b>Queen rearing</b><br/>- Method: Grafting; Date: 01/06/2024; Name: Summer; Start: From the eggs; Notes: early<br/>",
                Records.printed(host));

        Records.tapRow(host.back(), "rearings_listView", 0).click("rearing_details_events");
        // Step rows keep their raw stored values: the EggsLaid name, empty notes and "false".
        assertEquals("01/06/2024,EggsLaid,,false", Records.exported(host, "Queen rearing").get(1));
        assertTrue(Records.printed(host).endsWith("- Date: 01/06/2024; Step: EggsLaid; Notes: ; Completed: false<br/>"));
    }

    @Test
    public void calendarShowsTodaysStepsAndOpensTheirRearing() {
        // Builds today's date in the same dd/MM/yyyy form the app stores, so the seeded step falls
        // on the calendar's today.
        String today = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(new Date());
        String id = rearing("Spring", today);
        AppHost host = section("nav_rearings").menu("action_calendar").menu("action_today");
        // The today action reports the day in a toast beginning with "Today ".
        assertTrue(AppHost.toast().startsWith("Today "));
        assertEquals(today, text(host, "calendar_day_TextView"));
        assertTrue(host.screenText().contains("Eggs laid"));
        Records.tapRow(host, "calendar_ListView", 0);
        assertEquals(RearingDetailsActivity.class, host.top().getClass());
        // Tapping a calendar row opens the rearing the step belongs to, by its id.
        assertEquals(id, host.top().getIntent().getStringExtra("id"));
    }
}
