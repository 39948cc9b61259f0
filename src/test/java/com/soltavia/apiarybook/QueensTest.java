/*
 * Robolectric tests for the queens section and the queen screens, which check the toasts, the
 * screen contents and the database rows left behind. A queen is seeded by queen() as three linked
 * rows: the queen itself, her place in a hive and a first history entry that points at both. Tests
 * open the details screen with details(), which passes the queen and place ids returned by
 * queen(), and from there follow the edit, transfer, history, print and reminder screens. The
 * static apiary field is set by the @Before method, so every helper and test works inside a fresh
 * apiary named Hill.
 */
package com.soltavia.apiarybook;

import static com.soltavia.apiarybook.ApiariesFragmentTest.section;
import static com.soltavia.apiarybook.Records.db;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.soltavia.apiarybook.model2.Hive;
import com.soltavia.apiarybook.model2.Queen;
import com.soltavia.apiarybook.model2.QueenRecord;
import com.soltavia.apiarybook.util.AppPreferences;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The queens section and the queen screens: details, edit, transfer and history. */
@RunWith(RobolectricTestRunner.class)
public class QueensTest {

    /**
     * Id of the apiary created before each test; queen() and the list queries read it.
     */
    private static String apiary;

    /**
     * Runs before every test so each one starts with its own apiary.
     */
    @Before
    public void apiary() {
        apiary = MainActivityTest.addApiary("Hill").getId();
    }

    /** A queen placed in a hive, as the queen screen leaves it; returns its id and the id of its place. */
    private static String[] queen(String hiveId, String name, String state) {
        // The colour #FFEB3B is the one the details screen is expected to show as Yellow, and
        // "false" strings are the unflagged, unstarred state the flag tests toggle.
        Queen q = new Queen();
        q.setQueenDate("01/04/2024");
        q.setName(name);
        q.setBreed("Carnica");
        q.setYear("2024");
        q.setColor("#FFEB3B");
        q.setState(state);
        q.setStatus("InHive");
        q.setOrigin("Reared");
        q.setDescription("calm");
        q.setFlagged("false");
        q.setStarred("false");
        q.setApiaryId(apiary);
        // The queen id is needed both by the place row and by the history entry, so the inserts
        // must run in this order.
        String queenId = db(d -> d.insertQueen(q)).getId();
        QueenRecord place = new QueenRecord();
        place.setQueenDate("01/04/2024");
        place.setQueenId(queenId);
        place.setHiveId(hiveId);
        place.setApiaryId(apiary);
        // The place id is stored on the history entry as its hive queen id, tying the entry to
        // this placement.
        String placeId = db(d -> d.insertHiveQueen(place)).getId();
        Hive history = new Hive();
        history.setQueenDate("01/04/2024");
        history.setState(state);
        history.setStatus("InHive");
        history.setQueenId(queenId);
        history.setHiveQueenId(placeId);
        history.setHiveId(hiveId);
        history.setApiaryId(apiary);
        db(d -> d.insertQueenHistory(history));
        return new String[] {queenId, placeId};
    }

    /**
     * Opens the details screen with the ids from queen(); "7" is the hive number shown in history
     * and list checks.
     */
    private static AppHost details(String hiveId, String[] queen) {
        return AppHost.open(QueenDetailsActivity.class, "queenid", queen[0], "hivequeenid", queen[1], "hiveid", hiveId, "hiveno", "7");
    }

    /**
     * Passes no hive, so entries for the queen from more than one hive come back, in DESC order as
     * passed.
     */
    private static List<Hive> history(String queenId) {
        return db(d -> d.listQueenHistory(null, queenId, "DESC", null));
    }

    private static String text(AppHost host, String id) {
        return host.<TextView>view(id).getText().toString();
    }

    @Test
    public void addsAQueenToTheHiveAndKeepsHerHistory() {
        String hive = Records.hive("7");
        // The name is typed first but no date, so the first save must fail on the date.
        AppHost host = AppHost.open(QueenActivity.class, "hiveid", hive, "hiveno", "7").type("queen_name", "Maya");
        host.click("queen_button_save");
        assertEquals("Please enter the date and the name of the queen", AppHost.toast());
        // Month 4 counts from zero, so the stored date reads 12/05/2024.
        Records.pickDate(host, "queen_date", 2024, 4, 12);
        // Colour item 2 is stored as #FFEB3B.
        Records.choose(host, "queen_color", 2).click("queen_button_save");
        assertEquals("Saved", AppHost.toast());
        Queen q = db(d -> d.listQueens(apiary, hive)).get(0);
        assertEquals("Maya 12/05/2024 #FFEB3B", q.getName() + " " + q.getQueenDate() + " " + q.getColor());
        // Creating a queen writes exactly one history entry.
        assertEquals(1, history(q.getId()).size());

        host.type("queen_description", "calm").click("queen_button_save");
        assertEquals("Updated", AppHost.toast());
        // Changing only the description updates the queen without adding a history entry.
        assertEquals(1, history(q.getId()).size());
        Records.choose(host, "queen_state", 2).click("queen_button_save");
        // State item 2 is Laying; the first history entry, in DESC order, carries the new state,
        // and the queen row holds it too.
        assertEquals("Laying", history(q.getId()).get(0).getState());
        assertEquals("calm Laying", db(d -> d.findQueen(q.getId())).getDescription() + " " + db(d -> d.findQueen(q.getId())).getState());
    }

    @Test
    public void detailsShowTheQueenAndFlagOrStarHerWithANote() {
        String hive = Records.hive("7");
        String[] maya = queen(hive, "Maya", "Mated");
        AppHost host = details(hive, maya);
        assertEquals("Maya", text(host, "queen_details_number_TextView"));
        // The info line joins year, colour name, state and breed with a comma and newlines.
        assertEquals("2024, Yellow\nMated\nCarnica", text(host, "queen_details_info_TextView"));
        assertEquals(View.VISIBLE, host.view("queen_details_color_View").getVisibility());

        // Each click toggles its mark: the label switches to Remove, the queen row is written as
        // "true", and the hive gets one note per action, two here.
        host.click("queen_details_mark_flagged_TextView").click("queen_details_add_star_TextView");
        assertEquals("Remove flag", text(host, "queen_details_mark_flagged_TextView"));
        assertEquals("Remove star", text(host, "queen_details_add_star_TextView"));
        assertEquals(View.VISIBLE, host.view("queen_details_starred_ImageView").getVisibility());
        Queen q = db(d -> d.findQueen(maya[0]));
        assertEquals("true true", q.getFlagged() + " " + q.getStarred());
        assertEquals(2, db(d -> d.listNotes(null, hive, null, null, null, null, "DESC")).size());
        // A second click on the flag clears it again.
        host.click("queen_details_mark_flagged_TextView");
        assertEquals("false", db(d -> d.findQueen(maya[0])).getFlagged());
    }

    @Test
    public void detailsOpenTheQueenToEditOnItsStateAndPrintOrRemind() {
        String hive = Records.hive("7");
        String[] maya = queen(hive, "Maya", "Mated");
        // The edit link opens the queen form with its details section shown.
        AppHost host = details(hive, maya).click("queen_details_edit_TextView");
        assertEquals("Maya", text(host, "queen_name"));
        assertEquals(View.VISIBLE, host.view("queen_info_details").getVisibility());
        // The info button opens the same form class but shows the state section and hides the
        // details section.
        host.back().click("queen_details_info_Button");
        assertEquals(QueenActivity.class, host.top().getClass());
        assertEquals(View.VISIBLE, host.view("queen_info_state").getVisibility());
        assertEquals(View.GONE, host.view("queen_info_details").getVisibility());

        host.back().click("queen_details_print_LinearLayout");
        // The print action passes the queen as HTML, reusing the info line from the details
        // screen.
        assertEquals("<b>Queen</b><br/>Queen name: Maya<br/>2024, Yellow\nMated\nCarnica<br/>", host.top().getIntent().getStringExtra("html"));
        host.back().click("queen_details_reminder_TextView");
        // The reminder screen is prefilled with "Check" and the queen's name.
        assertEquals("Check Maya", host.top().getIntent().getStringExtra("reminderTo"));
    }

    @Test
    public void deletesTheQueenFromHerDetailsOrHerForm() {
        String hive = Records.hive("7");
        String[] maya = queen(hive, "Maya", "Mated");
        // A second queen is seeded so the form path can delete a queen that still exists after the
        // first deletion.
        String[] bea = queen(hive, "Bea", "Mated");
        AppHost host = Records.confirm(details(hive, maya).menu("action_queen_delete"));
        // Deleting from the details menu closes the screen.
        assertNull(host.top());
        assertNull(db(d -> d.findQueen(maya[0])));
        // Reopening the details of a deleted queen closes at once with an error toast instead of
        // showing an empty screen.
        assertNull(details(hive, maya).top());
        assertEquals("Something went wrong", AppHost.toast());
        host = AppHost.open(QueenActivity.class, "queenid", bea[0], "hivequeenid", bea[1], "hiveid", hive, "hiveno", "7");
        Records.confirm(host.click("queen_button_delete"));
        assertNull(host.top());
        // With both queens deleted the hive lists none.
        assertEquals(0, db(d -> d.listQueens(apiary, hive)).size());
    }

    @Test
    public void theHiveNoLongerShowsADeletedQueen() {
        String hive = Records.hive("7");
        queen(hive, "Maya", "Mated");
        // The queen details are opened from the hive details screen, so closing them returns
        // there.
        AppHost host = AppHost.open(HiveDetailsActivity.class, "id", hive).click("hive_details_queen_details_Button");
        Records.confirm(host.menu("action_queen_delete"));
        assertEquals(HiveDetailsActivity.class, host.top().getClass());
        // After the deletion the hive screen clears its queen text and hides the button to her
        // details.
        assertEquals("", host.<TextView>view("hive_details_queen_TextView").getText().toString());
        assertEquals(View.GONE, host.view("hive_details_queen_details_Button").getVisibility());
    }

    @Test
    public void transfersTheQueenToAnotherHiveButNotADeadOne() {
        String hive = Records.hive("7");
        String other = Records.hive("3");
        String[] maya = queen(hive, "Maya", "Mated");
        // The first add has neither date nor hive; date is checked first, then hive.
        AppHost host = details(hive, maya).click("queen_details_transfer_LinearLayout").click("queen_transfer_button_add");
        assertEquals("Please choose a date", AppHost.toast());
        Records.pickDate(host, "queen_transfer_date", 2024, 5, 1).click("queen_transfer_button_add");
        assertEquals("Please choose a hive", AppHost.toast());
        // The hive picker lists the other hive at position 0, hive 3; the queen's own hive is not
        // offered first.
        Records.pick(host.click("queen_transfer_hives_ImageButton"), 0);
        assertEquals("3", text(host, "queen_transfer_hive_TextView"));
        host.type("queen_transfer_description_EditText", "split").click("queen_transfer_button_add");
        assertEquals("Saved", AppHost.toast());
        // A successful transfer returns to the queen details.
        assertEquals(QueenDetailsActivity.class, host.top().getClass());

        // The queen is marked Transferred and her date moves to the transfer date, month 5 from
        // zero being June.
        assertEquals("Transferred 01/06/2024", db(d -> d.findQueen(maya[0])).getStatus() + " " + db(d -> d.findQueen(maya[0])).getQueenDate());
        // The first queen-with-hive row names the target hive as the queen's source.
        assertEquals(other, db(d -> d.listQueensWithHive(apiary, null, null, null, null, null, null, null, null, "DESC")).get(0).getQueenSource());
        // The transfer adds one entry under the new hive and one more under the old, giving 1 and
        // 2 entries.
        assertEquals(1, db(d -> d.listQueenHistory(other, maya[0], "DESC", null)).size());
        assertEquals(2, db(d -> d.listQueenHistory(hive, maya[0], "DESC", null)).size());

        // A queen in the Dead state is seeded to check the refusal path.
        String[] dead = queen(hive, "Old", "Dead");
        host = details(hive, dead).click("queen_details_transfer_LinearLayout");
        // Here the hive picker is opened by tapping the hive text instead of the image button;
        // both open the same list.
        Records.pick(Records.pickDate(host, "queen_transfer_date", 2024, 5, 1).click("queen_transfer_hive_TextView"), 0);
        host.click("queen_transfer_button_add");
        assertEquals("A dead queen cannot be transferred", AppHost.toast());
        // The refused transfer leaves the dead queen's status and her single history entry
        // unchanged.
        assertEquals("InHive", db(d -> d.findQueen(dead[0])).getStatus());
        assertEquals(1, history(dead[0]).size());
    }

    @Test
    public void historyListsTheQueenEntriesToCorrectOrDelete() {
        String hive = Records.hive("7");
        String[] maya = queen(hive, "Maya", "Mated");
        AppHost host = details(hive, maya).click("queen_details_history_LinearLayout");
        // The header counts the entries of the queen named in it.
        assertTrue(host.screenText().contains("Maya - 1 entries"));
        Records.tapRow(host, "queens_history_listView", 0);
        // The row shows the hive number, name, state, the InHive status as "In hive", and the
        // date.
        assertEquals("7 Maya Mated In hive 01/04/2024", String.join(" ", text(host, "queen_history_hive_no"), text(host, "queen_history_queen_name"),
                text(host, "queen_history_state"), text(host, "queen_history_status"), text(host, "queen_history_status_date")));
        host.type("queen_history_description", "marked").click("queen_history_button_save");
        assertEquals("Updated", AppHost.toast());
        Hive entry = history(maya[0]).get(0);
        // Saving the entry changes only its description; state and hive stay as seeded.
        assertEquals("marked Mated " + hive, entry.getDescription() + " " + entry.getState() + " " + entry.getHiveId());

        Records.confirm(host.click("queen_history_button_delete"));
        // Deleting the only entry leaves the list empty under the same header.
        assertTrue(host.screenText().contains("Maya - No history entries"));
        queen(hive, "Bea", "Mated");
        // Opened with a hive instead of a queen, the history lists entries of that hive under its
        // number: Maya's entry is gone, so only Bea's counts.
        assertTrue(AppHost.open(QueenHistoriesActivity.class, "hiveid", hive, "hiveno", "7").screenText().contains("7 - 1 entries"));
    }

    /**
     * Joins the names of the rows the list adapter currently holds, space separated, so order and
     * filtering can be checked in one string.
     */
    private static String names(AppHost host) {
        ListAdapter rows = host.<ListView>view("queens_listView").getAdapter();
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < rows.getCount(); i++) {
            names.append(((Queen) rows.getItem(i)).getName()).append(' ');
        }
        return names.toString().trim();
    }

    @Test
    public void queensSectionFiltersSearchesAndSortsTheQueensInHives() {
        queen(Records.hive("7"), "Maya", "Mated");
        String[] bea = queen(Records.hive("9"), "Bea", "Laying");
        // The third argument stars Bea; the second is left null, so only one queen counts as
        // starred below.
        db(d -> d.setQueenFlags(bea[0], null, "true"));
        AppHost host = section("nav_queens");
        assertTrue(host.screenText().contains("2 queens"));
        assertTrue(host.menu("action_queens_starred").screenText().contains("Starred - 1 queens"));
        // State item 2 is Laying, which only Bea has.
        assertTrue(Records.pick(host.menu("action_queens_state"), 2).screenText().contains("Laying - 1 queens"));
        // The year filter opens a dialog with a number picker; the value is set on the picker and
        // the dialog confirmed, which keeps both queens from 2024.
        host.menu("action_queens_year");
        ((NumberPicker) ShadowDialog.getLatestDialog().findViewById(R.id.queen_numberPicker)).setValue(2024);
        assertTrue(Records.confirm(host).screenText().contains("2024 - 2 queens"));
        // The all action drops the year filter, so the search alone narrows the list to Bea.
        assertEquals("Bea", names(Records.search(host.menu("action_queens_all"), "Be")));

        // An empty search clears the text filter before sorting.
        Records.search(host, "");
        // Sort item 1 sorts by name, stored in preferences as "name", which puts Bea before Maya.
        Records.confirm(Records.pick(host.menu("action_sort"), 1));
        assertEquals("Bea Maya", names(host));
        assertEquals("name", new AppPreferences(AppHost.app()).getQueenSortBy());
        Records.tapRow(host, "queens_listView", 1);
        assertEquals("Maya", text(host, "queen_details_number_TextView"));
        // Opening a queen from the section passes her hive number along.
        assertEquals("7", host.top().getIntent().getStringExtra("hiveno"));
    }

    @Test
    public void queensSectionStarsAQueenFromItsRowMenu() {
        String[] maya = queen(Records.hive("7"), "Maya", "Mated");
        AppHost host = section("nav_queens");
        ListView list = host.view("queens_listView");
        // Long-pressing the first row opens the context menu as a dialog; its first item stars the
        // queen.
        list.showContextMenuForChild(list.getChildAt(0));
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        menu.getListView().performItemClick(null, 0, 0);
        host.settle();
        assertEquals("true", db(d -> d.findQueen(maya[0])).getStarred());
    }

    @Test
    public void queensSectionPrintsAndExportsTheQueens() throws Exception {
        queen(Records.hive("7"), "Maya", "Mated");
        AppHost host = section("nav_queens");
        // Row 0 of the export is the header, so row 1 is Maya, with her status written as "In
        // hive" and hive number 7.
        assertEquals("Maya,Carnica,2024,calm,01/04/2024,Mated,In hive,7", Records.exported(host, "Queens").get(1));
        assertEquals("<b>Queens</b><br/>- Queen name: Maya; Breed: Carnica; Year: 2024; Description: calm; Date: 01/04/2024; "
                + "State: Mated; Status: In hive; Hive no.: 7<br/>", Records.printed(host));
    }
}
