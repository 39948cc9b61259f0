/*
 * Tests the timeline section, which lists the current apiary's notes, feedings, to-dos and
 * harvests newest first, and the rediscover screen, which keeps only records dated in the current
 * calendar month, today's included. addRecords writes four records straight into the database with
 * dates relative to now through day, so the assertions hold whatever the run date. The helpers
 * rows and assertInOrder, together with Records.printed and Records.exported, then read the list,
 * the print HTML and the CSV rows to check content and order.
 */
package com.soltavia.apiarybook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.format.DateFormat;
import android.widget.ListView;

import com.google.android.material.navigation.NavigationView;
import com.soltavia.apiarybook.database.ApiaryDatabase;
import com.soltavia.apiarybook.model2.Feeding;
import com.soltavia.apiarybook.model2.HarvestRecord;
import com.soltavia.apiarybook.model2.Note;
import com.soltavia.apiarybook.model2.Selection;
import com.soltavia.apiarybook.model2.Task;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The apiary's timeline and "rediscover" (this month's records of past years). */
@RunWith(RobolectricTestRunner.class)
public class TimelineFragmentTest {

    /**
     * Shifts today by amount units of the Calendar field and formats it as dd/MM/yyyy, the form
     * the records store and the exports show; day(Calendar.DATE, -40) is forty days back, and
     * day(Calendar.YEAR, -1) is the same day a year ago.
     */
    static String day(int field, int amount) {
        Calendar c = Calendar.getInstance();
        c.add(field, amount);
        return new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(c.getTime());
    }

    /** In a new current apiary: a note of today, a feeding 40 days and a to-do 70 days back, a harvest a year back. */
    static void addRecords() {
        // The new apiary becomes the one the timeline shows, and every record below carries its
        // id.
        String apiary = MainActivityTest.addApiary("Hill field").getId();
        ApiaryDatabase db = new ApiaryDatabase(AppHost.app());
        // The database is opened before the inserts and closed once all four records are in.
        db.openDatabase();
        Note note = new Note();
        note.setApiaryId(apiary);
        note.setNoteDate(day(Calendar.DATE, 0));
        note.setTitle("Spring check");
        db.insertNote(note);
        Feeding feeding = new Feeding();
        feeding.setApiaryId(apiary);
        // Forty and seventy days back always fall in an earlier calendar month than today, while
        // the harvest a year back shares today's month, which the rediscover test counts on.
        feeding.setFeedingDate(day(Calendar.DATE, -40));
        feeding.setFoodType("Fondant");
        feeding.setQuantity("2");
        feeding.setUnit("kg");
        db.insertFeeding(feeding);
        Task todo = new Task();
        todo.setApiaryId(apiary);
        todo.setStartDate(day(Calendar.DATE, -70));
        todo.setSubject("Frames");
        todo.setDescription("Order twenty frames");
        db.insertTodo(todo);
        HarvestRecord harvest = new HarvestRecord();
        harvest.setApiaryId(apiary);
        harvest.setHarvestDate(day(Calendar.YEAR, -1));
        harvest.setDescription("Acacia honey");
        db.insertHarvest(harvest);
        db.close();
    }

    static void assertInOrder(String text, String... parts) {
        // Each part's first index must be greater than the previous one, starting from -1 so the
        // first part may sit at 0, and a missing part gives -1 and fails. In "a-b", the parts
        // "a","b" are found at 0 then 2 and pass, while "b","a" fail. Because indexOf finds the
        // first occurrence, a part that appears earlier in the text is matched there.
        int at = -1;
        for (String part : parts) {
            int next = text.indexOf(part);
            assertTrue(part + " after " + at + " in " + text, next > at);
            at = next;
        }
    }

    private static AppHost section(AppHost host, int itemId) {
        ((NavigationView) host.view("nav_view")).getMenu().performIdentifierAction(itemId, 0);
        return host.settle();
    }

    /** The titles of the list's rows, as the user scrolls through them. */
    static String rows(AppHost host, String listId) {
        ListView list = host.view(listId);
        StringBuilder titles = new StringBuilder();
        // Reads every adapter item, on screen or not, and casts each to Selection, so a list
        // holding other item types would throw.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.append(((Selection) list.getAdapter().getItem(i)).getTitle()).append('\n');
        }
        return titles.toString();
    }

    @Test
    public void timelineListsTheApiaryRecordsNewestFirst() {
        addRecords();
        AppHost host = section(AppHost.launch().wait(2000), R.id.nav_timeline);
        assertEquals("Timeline", host.title());
        assertTrue(host.screenText().contains("4 records"));
        assertInOrder(rows(host, "timeline_listView"), "Note Spring check", "Feeding Fondant 2 kg", "To-do Order twenty frames",
                "Harvest Acacia honey");
    }

    @Test
    public void timelinePrintsAndExportsItsRows() throws IOException {
        MainActivityTest.addApiary("Vale");
        // In an apiary without records, printing shows the No records toast and stays on the main
        // screen.
        AppHost host = section(AppHost.launch().wait(2000), R.id.nav_timeline).menu("action_print");
        assertEquals(MainActivity.class, host.top().getClass());
        assertEquals("No records", AppHost.toast());

        addRecords();
        // addRecords creates a new current apiary, so the app is launched again to show that
        // apiary's timeline.
        host = section(AppHost.launch().wait(2000), R.id.nav_timeline);
        String html = Records.printed(host);
        // The printed HTML starts with today's note, one line per record ended by a line break.
        assertTrue(html.startsWith(day(Calendar.DATE, 0) + ": Note Spring check<br/>"));
        assertInOrder(html, "Fondant", "twenty frames", "Acacia");
        List<String> rows = Records.exported(host.back(), "Timeline");
        assertEquals("Date,Description", rows.get(0));
        assertEquals(day(Calendar.DATE, 0) + ",Note Spring check", rows.get(1));
        // The five rows are the header plus the four records.
        assertEquals(5, rows.size());
    }

    @Test
    public void rediscoverFromTheNotificationShowsThisMonthInPastYears() throws IOException {
        addRecords();
        AppHost host = AppHost.open(RediscoverActivity.class, "id", "0");
        assertEquals("Rediscover", host.title());
        String month = DateFormat.format("MMMM", Calendar.getInstance()).toString();
        // Only today's note and last year's harvest fall in this month; the feeding and the to-do
        // lie more than a month back.
        assertTrue(host.screenText().contains("2 records - " + month));
        assertEquals("Note Spring check\nHarvest Acacia honey\n", rows(host, "rediscover_listView"));
        // The three exported rows are the header and the two records of this month.
        assertEquals(3, Records.exported(host, "Rediscover").size());
        assertInOrder(Records.printed(host), "Spring check", "Acacia honey");
        host.back().menu("action_notifications");
        assertEquals(NotificationsActivity.class, host.top().getClass());
    }
}
