/*
 * Saving on the state screen writes both the hive and a matching history row, and is refused when
 * the hive has no date. The history list orders entries newest first, and an entry opened from a
 * row can be redated, described or deleted. Each step is checked in the rows read back through
 * Records.db.
 */
package com.soltavia.apiarybook;

import static com.soltavia.apiarybook.Records.db;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.soltavia.apiarybook.model2.HiveRecord;
import com.soltavia.apiarybook.model2.HiveStatus;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A hive's state screen and its history list and entries. */
@RunWith(RobolectricTestRunner.class)
public class HiveHistoryTest {

    private static String text(AppHost host, String id) {
        return host.<TextView>view(id).getText().toString();
    }

    private static List<HiveStatus> history(String hiveId) {
        return db(d -> d.listHiveHistory(hiveId, "DESC"));
    }

    /**
     * Inserts a history row directly, always with Swarm as bee source, so the list test has
     * entries without going through the form.
     */
    private static void entry(String hiveId, String date, String state, String strength, String type) {
        HiveStatus status = new HiveStatus();
        status.setHiveId(hiveId);
        status.setHiveDate(date);
        status.setHiveState(state);
        status.setBeeSource("Swarm");
        status.setBeeStrength(strength);
        status.setBeeStrengthType(type);
        db(d -> d.insertHiveHistory(status));
    }

    @Test
    public void updatesTheHiveStateAndRecordsItInTheHistory() {
        Hives.apiary();
        HiveRecord hive = Hives.hive("7", h -> { h.setFlagged("true"); h.setLabel("Blue"); });
        AppHost host = AppHost.open(HiveStateActivity.class, "id", hive.getId());
        // The screen shows the fixture's 50 Medium and the label set on this hive.
        assertEquals("50 Medium Blue", text(host, "hive_bees_strength") + " " + text(host, "hive_bees_strengthtype_EditText")
                + " " + text(host, "hive_label"));
        assertEquals(View.VISIBLE, host.view("hive_flagged_imageView").getVisibility());
        assertEquals(View.GONE, host.view("hive_starred_imageView").getVisibility());
        SeekBar strength = host.view("hive_bees_strength_seekBar");
        // The progress is set between the listener's start and stop calls, as a real drag would
        // deliver them, because setProgress alone does not call the touch callbacks.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(strength).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(strength);
        strength.setProgress(80);
        drag.onStopTrackingTouch(strength);
        // State option 2 is Dead; at a strength of 80 the type becomes VeryStrong.
        Records.choose(host, "hive_state", 2).type("hive_description", "robbed").click("hive_button_save");
        assertEquals("Updated", AppHost.toast());
        HiveRecord h = Hives.stored(hive.getId());
        assertEquals("Dead 80 VeryStrong", h.getHiveState() + " " + h.getBeeStrength() + " " + h.getBeeStrengthType());
        // The history row carries the fixture hive's date, 01/05/2024, since no date is entered on
        // this screen.
        HiveStatus s = history(hive.getId()).get(0);
        assertEquals("01/05/2024 Dead 80 VeryStrong robbed", String.join(" ", s.getHiveDate(), s.getHiveState(),
                s.getBeeStrength(), s.getBeeStrengthType(), s.getDescription()));

        // A hive with a null date cannot be saved from this screen, and no history row is written.
        HiveRecord undated = Hives.hive("8", u -> u.setHiveDate(null));
        AppHost.open(HiveStateActivity.class, "id", undated.getId()).click("hive_button_save");
        assertEquals("Enter a date and a hive number", AppHost.toast());
        assertEquals(0, history(undated.getId()).size());
    }

    @Test
    public void listsTheHiveHistoryNewestFirstAndEditsAndDeletesAnEntry() {
        Hives.apiary();
        HiveRecord hive = Hives.hive("7", h -> { });
        entry(hive.getId(), "01/05/2024", "Active", "50", "Medium");
        // The later date is listed first, so row 0 is the Dead entry.
        entry(hive.getId(), "03/05/2024", "Dead", "20", "Weak");
        AppHost host = AppHost.open(HiveHistoriesActivity.class, "hiveid", hive.getId(), "hiveno", "7");
        assertEquals("7 - 2 history entries", text(host, "hive_histories_zero"));

        Records.tapRow(host, "hive_histories_listView", 0);
        // The strength field shows percentage and type together, as "20% Weak".
        assertEquals("7 Dead Swarm 20% Weak", String.join(" ", text(host, "hive_history_hive_no"), text(host, "hive_history_state"),
                text(host, "hive_history_bees_source"), text(host, "hive_history_bees_strength")));
        // Moving the date to 04/05 keeps the entry the newest, so it is still history row 0.
        Records.pickDate(host, "hive_history_state_date", 2024, 4, 4).type("hive_history_description", "queen lost");
        host.click("hive_history_button_save");
        assertEquals("Updated", AppHost.toast());
        HiveStatus s = history(hive.getId()).get(0);
        assertEquals("04/05/2024 queen lost Dead 20", String.join(" ", s.getHiveDate(), s.getDescription(), s.getHiveState(),
                s.getBeeStrength()));

        // Row 1 is the older Active entry; deleting it leaves only the Dead one.
        Records.confirm(Records.tapRow(host.back(), "hive_histories_listView", 1).click("hive_history_button_delete"));
        assertEquals("7 - 1 history entries", text(host, "hive_histories_zero"));
        assertEquals("Dead", history(hive.getId()).get(0).getHiveState());
    }
}
