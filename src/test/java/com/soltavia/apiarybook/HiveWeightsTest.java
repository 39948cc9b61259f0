/*
 * Tests of the hive weights screen, its form and the weights section of the main screen. They
 * cover adding, editing and deleting a weight through the form, and printing, exporting and
 * graphing one hive's weights. They also cover the apiary-wide list, which names each weight's
 * hive. The helpers store weights straight into the database, always in lb, for the apiary that
 * hive() last made current. The static apiary field links them, so hive() must run before weight()
 * in each test.
 */
package com.soltavia.apiarybook;

import static com.soltavia.apiarybook.ApiariesFragmentTest.section;
import static com.soltavia.apiarybook.Records.db;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.soltavia.apiarybook.model2.WeightRecord;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HiveWeightsTest {

    /**
     * Set by hive() and written onto every weight by weight(); it stays null until hive() has run.
     */
    private static String apiary;

    private static String hive() {
        apiary = MainActivityTest.addApiary("Hill").getId();
        return Records.hive("7");
    }

    private static void weight(String hiveId, String date, String quantity) {
        WeightRecord w = new WeightRecord();
        w.setWeightDate(date);
        w.setQuantity(quantity);
        w.setUnit("lb");
        w.setDescription("spring");
        w.setHiveId(hiveId);
        w.setApiaryId(apiary);
        db(d -> d.insertHiveWeight(w));
    }

    private static List<WeightRecord> stored(String hiveId) {
        // Passes null for the other filters and "DESC" as the order, so get(0) in the tests reads
        // the newest stored weight.
        return db(d -> d.listHiveWeights(null, hiveId, null, null, null, "DESC"));
    }

    private static AppHost hiveWeights(String hiveId) {
        return AppHost.open(HiveWeightsActivity.class, "hiveid", hiveId, "hiveno", "7");
    }

    @Test
    public void addsEditsAndDeletesAWeightOfTheHive() {
        String hive = hive();
        AppHost host = hiveWeights(hive).click("hive_weights_button_add");
        assertEquals("7", host.<TextView>view("hive_weight_hive").getText().toString());
        // A quantity alone is not enough: saving without a date is refused with a toast and stores
        // nothing.
        host.type("hive_weight_quantity", "41.5").click("hive_weight_button_save");
        assertEquals("Please choose a date", AppHost.toast());
        // The picker's month argument is zero-based: month 4 is stored as 05, day first, as the
        // stored date checked two lines below shows.
        Records.pickDate(host, "hive_weight_date", 2024, 4, 12).click("hive_weight_button_save");
        assertEquals("Saved", AppHost.toast());
        assertTrue(host.back().screenText().contains("7 - 1 weights"));
        WeightRecord w = stored(hive).get(0);
        // The form never set a unit or apiary here, yet the stored record has kg and the current
        // apiary id, so both are filled in on save.
        assertEquals("12/05/2024 41.5 kg " + apiary, w.getWeightDate() + " " + w.getQuantity() + " " + w.getUnit() + " " + w.getApiaryId());

        Records.tapRow(host, "hive_weights_listView", 0);
        assertEquals("41.5", host.<TextView>view("hive_weight_quantity").getText().toString());
        // Unit position 1 is lb; saving again on the same open record reports "Updated", not
        // "Saved", so the form keeps the stored id after the first save.
        Records.choose(host, "hive_weight_unit", 1).click("hive_weight_button_save");
        assertEquals("Updated", AppHost.toast());
        assertEquals("lb", stored(hive).get(0).getUnit());
        // Delete asks for confirmation first; after confirming, the list reads "No weights" and
        // the table holds no weight for the hive.
        Records.confirm(host.click("hive_weight_button_delete"));
        assertTrue(host.screenText().contains("7 - No weights"));
        assertEquals(0, stored(hive).size());
    }

    @Test
    public void printsExportsAndGraphsTheHiveWeights() throws Exception {
        String hive = hive();
        weight(hive, "01/04/2024", "38");
        AppHost host = hiveWeights(hive);
        // On the hive screen the export columns are date, quantity, unit and description, with no
        // hive column.
        assertEquals("01/04/2024,38,lb,spring", Records.exported(host, "Weights").get(1));
        String html = Records.printed(host);
        assertEquals("<b>Hive weights</b><br/>- Date: 01/04/2024; Weight: 38; Unit: lb; Description: spring<br/>", html);
        // The graph menu opens the graph screen and passes this hive's id as the "hiveid" extra.
        host.back().menu("action_weights_graph");
        assertEquals(HiveWeightsGraphActivity.class, host.top().getClass());
        assertEquals(hive, host.top().getIntent().getStringExtra("hiveid"));
    }

    @Test
    public void weightsSectionListsTheApiaryWeightsWithTheirHives() throws Exception {
        weight(hive(), "01/04/2024", "38");
        // A second hive of the same apiary, weighed one day later, so the section lists two
        // weights across two hives.
        weight(Records.hive("9"), "02/04/2024", "40");
        AppHost host = section("nav_hive_weights");
        assertTrue(host.screenText().contains("2 weights"));
        // The section export adds the hive number as a fifth column; index 2 holds hive 7's
        // earlier weight, so hive 9's later weight sits at index 1, newest first.
        assertEquals("01/04/2024,38,lb,spring,7", Records.exported(host, "Weights").get(2));
        assertTrue(Records.printed(host).contains("- Date: 02/04/2024; Weight: 40; Unit: lb; Description: spring<br/>"));

        // Row 0 is hive 9's later weight, so the form opened from it shows hive "9".
        Records.tapRow(host.back(), "hive_weights_listView", 0);
        assertEquals("9", host.<TextView>view("hive_weight_hive").getText().toString());
        host.back().click("hive_weights_button_add");
        // Adding from the section leaves the hive blank; saving with only a date still succeeds.
        assertEquals("", host.<TextView>view("hive_weight_hive").getText().toString());
        Records.pickDate(host, "hive_weight_date", 2024, 3, 5).click("hive_weight_button_save").back();
        assertTrue(host.screenText().contains("3 weights"));
        // The weight just saved has the latest day in the picker's zero-based months, so it comes
        // first, and its hive id is null because no hive was chosen.
        assertNull(db(d -> d.listHiveWeightsWithHive(apiary)).get(0).getHiveId());
        assertEquals(HiveWeightsGraphActivity.class, host.menu("action_weights_graph").top().getClass());
    }
}
