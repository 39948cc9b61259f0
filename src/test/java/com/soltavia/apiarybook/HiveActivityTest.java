/*
 * Drives the hive form under Robolectric and reads back, after each screen action, what the save
 * left in the database. The first save creates the hive with one history row. Later saves update
 * that same hive and add history only when state or strength changes. Deleting the hive also
 * removes its queen and notes. Records.db reads the rows, so the checks cover stored values and
 * not just the form.
 */
package com.soltavia.apiarybook;

import static com.soltavia.apiarybook.Records.db;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.soltavia.apiarybook.model2.HiveRecord;
import com.soltavia.apiarybook.model2.HiveStatus;
import com.soltavia.apiarybook.model2.Note;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HiveActivityTest {

    /**
     * Reads the hive's history rows newest first; each check calls it again, so it sees the rows
     * written by the latest save.
     */
    private static List<HiveStatus> history(String hiveId) {
        return db(d -> d.listHiveHistory(hiveId, "DESC"));
    }

    @Test
    public void addsAHiveWithItsFirstHistoryEntryAndLaterSavesUpdateIt() {
        String apiary = Hives.apiary();
        AppHost host = AppHost.open(HiveActivity.class);
        host.type("hive_no", "7").click("hive_button_save");
        // A save with only the number typed is refused until a date is picked, and the toast names
        // both fields.
        assertEquals("Enter a date and a hive number", AppHost.toast());
        // The stored date shows month 4 as 05 because the picker counts months from zero, so 2024,
        // 4, 1 becomes 01/05/2024.
        Records.pickDate(host, "hive_date", 2024, 4, 1);
        Records.choose(host, "hive_type", 1).type("hive_framesno", "8").click("hive_button_save");
        assertEquals("Saved", AppHost.toast());
        // The form stays open after the first save, so this second save updates the same hive
        // instead of adding another.
        host.type("hive_description", "gentle").click("hive_button_save");
        assertEquals("Updated", AppHost.toast());

        List<HiveRecord> hives = db(d -> d.listHives(apiary, "hiveno", "ASC"));
        assertEquals(1, hives.size());
        HiveRecord h = hives.get(0);
        assertEquals("7 01/05/2024 8 Dadant Active gentle false false", String.join(" ", h.getHiveNo(), h.getHiveDate(),
                h.getFramesNo(), h.getHiveType(), h.getHiveState(), h.getDescription(), h.getFlagged(), h.getStarred()));
        // The code is generated, so only its length can be checked.
        assertEquals(36, h.getCode().length());
        List<HiveStatus> history = history(h.getId());
        // Changing the description left the history at the single row written by the first save.
        assertEquals(1, history.size());
        assertEquals("01/05/2024 Active " + apiary, history.get(0).getHiveDate() + " " + history.get(0).getHiveState()
                + " " + history.get(0).getApiaryId());
    }

    @Test
    public void changingTheStateOrStrengthAddsAHistoryEntry() {
        Hives.apiary();
        HiveRecord hive = Hives.hive("7", h -> { });
        // Opening with an id loads the stored hive into the form.
        AppHost host = AppHost.open(HiveActivity.class, "id", hive.getId());
        assertEquals("7", host.<TextView>view("hive_no").getText().toString());
        ((TabLayout) host.view("hive_tabs")).getTabAt(1).select();
        assertEquals(View.VISIBLE, host.view("hive_info_state").getVisibility());
        // State option 1 is Inactive; each increase click adds 10, so two clicks lift the
        // fixture's 50 Medium to 70 Strong.
        Records.choose(host, "hive_state", 1).click("hive_bees_strength_increase_button").click("hive_bees_strength_increase_button");
        assertEquals("Strong", host.<TextView>view("hive_bees_strengthtype_EditText").getText().toString());
        host.click("hive_button_save");
        assertEquals("Updated", AppHost.toast());
        HiveRecord h = Hives.stored(hive.getId());
        assertEquals("Inactive 70 Strong", h.getHiveState() + " " + h.getBeeStrength() + " " + h.getBeeStrengthType());
        assertEquals(1, history(hive.getId()).size());
        assertEquals("Inactive 70 Strong", history(hive.getId()).get(0).getHiveState() + " "
                + history(hive.getId()).get(0).getBeeStrength() + " " + history(hive.getId()).get(0).getBeeStrengthType());

        // Changing only the frame count updates the hive but adds no history row.
        host.type("hive_framesno", "12").click("hive_button_save");
        assertEquals(1, history(hive.getId()).size());
        assertEquals("12", Hives.stored(hive.getId()).getFramesNo());
    }

    @Test
    public void deletesTheHiveWithItsQueenAndRecords() {
        Hives.apiary();
        HiveRecord hive = Hives.hive("7", h -> { });
        Hives.queen(hive.getId(), "Bella", "2023");
        Note note = new Note();
        note.setHiveId(hive.getId());
        note.setTitle("Fed");
        db(d -> d.insertNote(note));
        // The delete needs a confirmation, after which the screen finishes and nothing is left on
        // top.
        AppHost host = Records.confirm(AppHost.open(HiveActivity.class, "id", hive.getId()).click("hive_button_delete"));
        assertNull(host.top());
        assertEquals(0, db(d -> d.listTable("hives")).size());
        assertEquals(0, db(d -> d.listTable("queens")).size());
        assertEquals(0, db(d -> d.listTable("notes")).size());
    }
}
