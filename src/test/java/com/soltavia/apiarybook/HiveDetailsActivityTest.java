/*
 * Exercises the hive details screen, which sums up one hive and links to the other screens about
 * it. Each test seeds rows through the Hives and Records helpers and opens the screen with the
 * hive's id. It then checks one area: the summary text, or the flag, star and label toggles with
 * the note each writes. Other tests cover transfer to another apiary, duplication up to the free
 * hive count, and the extras passed to each linked screen. The last checks deletion and the sync
 * log kept for a signed-in paid user.
 */
package com.soltavia.apiarybook;

import static com.soltavia.apiarybook.Records.db;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.tabs.TabLayout;
import com.soltavia.apiarybook.model2.ActionRecord;
import com.soltavia.apiarybook.model2.ColorTag;
import com.soltavia.apiarybook.model2.HiveInspection;
import com.soltavia.apiarybook.model2.HiveRecord;
import com.soltavia.apiarybook.sync.db.SyncDao;
import com.soltavia.apiarybook.sync.model.SyncLog;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HiveDetailsActivityTest {

    /**
     * Opens the details screen for a stored hive, which it finds through the id extra.
     */
    private static AppHost details(HiveRecord hive) {
        return AppHost.open(HiveDetailsActivity.class, "id", hive.getId());
    }

    private static String text(AppHost host, String id) {
        return host.<TextView>view(id).getText().toString();
    }

    /**
     * Collects the title of every stored note in table order, so a test can check which actions
     * left a note.
     */
    private static List<String> noteTitles() {
        List<String> titles = new java.util.ArrayList<>();
        for (Map<String, String> note : db(d -> d.listTable("notes"))) {
            titles.add(note.get("title"));
        }
        return titles;
    }

    @Test
    public void showsTheHiveSummaryPrintsItAndReloadsItAfterAnEdit() {
        Hives.apiary();
        HiveRecord hive = Hives.hive("7", h -> { });
        Hives.queen(hive.getId(), "Bella", "2023");
        HiveInspection inspection = new HiveInspection();
        inspection.setHiveId(hive.getId());
        inspection.setInspectionDate("02/05/2024");
        inspection.setDescription("brood ok");
        db(d -> d.insertHiveInspection(inspection));
        ActionRecord component = new ActionRecord();
        component.setHiveId(hive.getId());
        component.setActionDate("03/05/2024");
        component.setAction("Added");
        component.setType("Super");
        component.setComponentNo("1");
        component.setFramesNo("8");
        db(d -> d.insertHiveComponent(component));
        AppHost host = details(hive);
        // The info line joins state, strength percentage and strength type, then hive type and
        // frame count, all from the fixture hive.
        assertEquals("Active 50% Medium\nLangstroth, 10 frames", text(host, "hive_details_info_TextView"));
        assertEquals("Bella 2023 Laying", text(host, "hive_details_queen_TextView"));
        assertEquals("Last inspection: 02/05/2024 brood ok", text(host, "hive_details_inspections_TextView"));
        // The double space before the dash is part of the text the screen produces for this
        // component.
        assertEquals("Last component: 03/05/2024 Added 1 Super  - 8 frames", text(host, "hive_details_components_TextView"));
        host.click("hive_details_print_LinearLayout");
        // Printing hands the summary to the next screen as HTML in its "html" extra, with each
        // section ending in a line break.
        assertEquals("<b>Hive</b><br/>Hive no.: 7<br/>Active 50% Medium\nLangstroth, 10 frames<br/>Queen: Bella 2023 Laying<br/>"
                + "Last inspection: 02/05/2024 brood ok<br/>Last component: 03/05/2024 Added 1 Super  - 8 frames<br/>",
                host.top().getIntent().getStringExtra("html"));

        // Back returns to the details screen, and the edit link opens the hive form with the same
        // id.
        host.back().click("hive_details_edit_TextView");
        assertEquals(hive.getId(), host.top().getIntent().getStringExtra("id"));
        // After the number is changed and saved, going back reloads the summary, so the header
        // shows 8.
        host.type("hive_no", "8").click("hive_button_save").back();
        assertEquals("8", text(host, "hive_details_number_TextView"));
    }

    @Test
    public void flagsStarsAndLabelsTheHiveNotingEachChange() {
        Hives.apiary();
        ColorTag label = new ColorTag();
        label.setName("Queenless");
        db(d -> d.insertLabel(label));
        HiveRecord hive = Hives.hive("7", h -> { });
        // Each click writes the flag or star straight to the stored hive, with no separate save.
        AppHost host = details(hive).click("hive_details_mark_flagged_TextView").click("hive_details_add_star_TextView");
        assertEquals("true true", Hives.stored(hive.getId()).getFlagged() + " " + Hives.stored(hive.getId()).getStarred());
        assertEquals("Remove flag", text(host, "hive_details_mark_flagged_TextView"));
        assertEquals("Remove star", text(host, "hive_details_add_star_TextView"));
        assertEquals(View.VISIBLE, host.view("hive_details_flagged_ImageView").getVisibility());
        host.click("hive_details_mark_flagged_TextView");
        assertEquals("false", Hives.stored(hive.getId()).getFlagged());
        assertEquals(View.GONE, host.view("hive_details_flagged_ImageView").getVisibility());

        // Picking label 0 and confirming stores its name on the hive.
        Records.confirm(Records.pick(host.click("hive_details_apply_label_TextView"), 0));
        assertEquals("Queenless", Hives.stored(hive.getId()).getLabel());
        assertEquals("Queenless", text(host, "hive_details_label_TextView"));
        // The neutral button of the label dialog clears the label to an empty string rather than
        // null.
        host.click("hive_details_apply_label_TextView");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        host.settle();
        assertEquals("", Hives.stored(hive.getId()).getLabel());
        assertEquals(View.GONE, host.view("hive_details_labelled_ImageView").getVisibility());
        // Five changes left four notes: flag, star and unflag are each noted, the label is noted
        // by its name, and its removal leaves none.
        assertEquals("[Mark as flagged, Add star, Remove flag, Queenless]", noteTitles().toString());
    }

    @Test
    public void transfersTheHiveToAnotherApiary() {
        // A second apiary is added first so the transfer dialog has a target.
        String vale = MainActivityTest.addApiary("Vale").getId();
        Hives.apiary();
        HiveRecord hive = Hives.hive("7", h -> { });
        AppHost host = details(hive).click("hive_details_transfer_LinearLayout");
        ListView rows = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int row = 0;
        // Searches the dialog rows for Vale because its position depends on the other apiaries
        // listed; the loop relies on the name being present.
        while (!rows.getAdapter().getItem(row).toString().equals("Vale")) {
            row++;
        }
        Records.confirm(Records.pick(host, row));
        assertEquals("Saved", AppHost.toast());
        // A transfer closes the details screen and writes a note naming the target apiary.
        assertNull(host.top());
        assertEquals(vale, Hives.stored(hive.getId()).getApiaryId());
        assertEquals("[Transfer to Vale]", noteTitles().toString());
    }

    @Test
    public void duplicatesTheHiveUntilTheFreeLimit() {
        String apiary = Hives.apiary();
        // The fixture is starred and Inactive so the test can see both carried over to the copy.
        HiveRecord hive = Hives.hive("7", h -> { h.setStarred("true"); h.setHiveState("Inactive"); });
        AppHost host = Records.confirm(details(hive).click("hive_details_duplicate_LinearLayout"));
        assertEquals("Saved", AppHost.toast());
        List<HiveRecord> hives = db(d -> d.listHives(apiary, "hiveno", "ASC"));
        HiveRecord copy = hives.get(1);
        // Ordered by number, the copy sorts after the original and carries the "-d" suffix, the
        // state and the star.
        assertEquals("7-d Inactive true", copy.getHiveNo() + " " + copy.getHiveState() + " " + copy.getStarred());
        assertNotEquals(hive.getCode(), copy.getCode());
        // The copy gets a history row of its own that holds the copied state.
        assertEquals("Inactive", db(d -> d.listHiveHistory(copy.getId(), "DESC")).get(0).getHiveState());

        // Seven more hives, H2 to H8, bring the total to nine with the original and its copy.
        for (int i = 2; i < 9; i++) {
            Hives.hive("H" + i, h -> { });
        }
        host.click("hive_details_duplicate_LinearLayout");
        // A further duplicate is refused: a subscription tip appears and the count stays at nine.
        assertTrue(Members.subscriptionTip(host));
        assertEquals(9, db(d -> d.countHives()).intValue());
    }

    @Test
    public void opensTheHiveScreensWithTheHiveAndItsNumber() {
        Hives.apiary();
        HiveRecord hive = Hives.hive("7", h -> { });
        Hives.queen(hive.getId(), "Bella", "2023");
        AppHost host = details(hive);
        // Pairs each tile's id, without the common prefix, with the simple name of the screen it
        // opens.
        String[][] tiles = {{"history_LinearLayout", "HiveHistoriesActivity"}, {"components_Button", "HiveComponentsActivity"},
            {"timeline_LinearLayout", "HiveTimelineActivity"}, {"files_LinearLayout", "HiveFilesActivity"},
            {"notes_LinearLayout", "NotesActivity"}, {"feedings_LinearLayout", "FeedingsActivity"},
            {"treatments_LinearLayout", "TreatmentsActivity"}, {"varroa_mites_LinearLayout", "VarroaMitesActivity"},
            {"weights_LinearLayout", "HiveWeightsActivity"}, {"harvests_LinearLayout", "HarvestsActivity"},
            {"todo_LinearLayout", "ToDosActivity"}, {"inspections_Button", "HiveInspectionsActivity"},
            {"graph_LinearLayout", "HiveGraphActivity"}, {"queen_add_Button", "QueenActivity"},
            {"queens_history_Button", "QueenHistoriesActivity"}};
        for (String[] tile : tiles) {
            host.click("hive_details_" + tile[0]);
            assertEquals(tile[1], host.top().getClass().getSimpleName());
            // The screen name serves as the failure message, so a mismatch names the tile; every
            // one of these screens receives hiveid and hiveno.
            assertEquals(tile[1], hive.getId() + " 7", host.top().getIntent().getStringExtra("hiveid") + " "
                    + host.top().getIntent().getStringExtra("hiveno"));
            host.back();
        }
        host.click("hive_details_queen_details_Button");
        // Queen details receive the id of the hive's most recent queen.
        assertEquals(db(d -> d.listHiveQueens(hive.getId(), "DESC", "1")).get(0).getQueenId(), host.top().getIntent().getStringExtra("queenid"));
        host.back().click("hive_details_info_Button");
        assertEquals(HiveActivity.class, host.top().getClass());
        // The info button opens the hive form on its second tab.
        assertEquals(1, host.<TabLayout>view("hive_tabs").getSelectedTabPosition());
        assertEquals(hive.getId(), host.back().click("hive_details_edit_TextView").top().getIntent().getStringExtra("id"));
        host.back().click("hive_details_reminder_LinearLayout");
        // The reminder text is built from the hive number.
        assertEquals("Check 7", host.top().getIntent().getStringExtra("reminderTo"));
        host.back().click("hive_details_barcode_LinearLayout");
        // The barcode link shows a dialog fragment over the same screen instead of starting
        // another.
        assertNotNull(((AppCompatActivity) host.top()).getSupportFragmentManager().findFragmentByTag("BarcodeDialogFragment"));
    }

    @Test
    public void deletesTheHiveAndItsQueenAndLogsAPaidUsersChangesForCloudSync() throws Exception {
        // Signed in as a paid user, so changes are written to the sync log.
        Members.signedIn("Ann", true);
        Hives.apiary();
        HiveRecord hive = Hives.hive("7", h -> { });
        Hives.queen(hive.getId(), "Bella", "2023");
        SyncDao sync = new SyncDao(AppHost.app());
        sync.openDatabase();
        // Logs from the fixture setup are cleared, so only the actions below are counted.
        sync.deleteAllLogs();
        Records.pickDate(AppHost.open(HiveActivity.class).type("hive_no", "8"), "hive_date", 2024, 4, 1).click("hive_button_save");
        // Flagging hive 7 before deleting it through the menu adds an update and a note, both of
        // which the delete then reverses along with the queen.
        assertNull(Records.confirm(details(hive).click("hive_details_mark_flagged_TextView").menu("action_hive_delete")).top());
        // Only hive 8, saved through the form, remains.
        assertEquals("8", db(d -> d.listTable("hives")).get(0).get("hiveno"));
        assertEquals(0, db(d -> d.listTable("queens")).size());
        StringBuilder logs = new StringBuilder();
        for (SyncLog log : sync.getAllLogs()) {
            logs.append(log.getOperation()).append(' ').append(log.getTableName()).append(", ");
        }
        sync.close();
        // The form's save creates the hive and its first history row, the flag updates the hive
        // and adds a note, and the delete removes the queen, the hive-queen link, the hive and the
        // note.
        assertEquals("CREATE hives, CREATE hiveshistory, UPDATE hives, CREATE notes, DELETE queens, DELETE hivequeens, "
                + "DELETE hives, DELETE notes, ", logs.toString());
    }
}
