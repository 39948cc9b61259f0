/*
 * Robolectric tests for the harvest screens of one hive and for the apiary-wide Harvests section.
 * hive() creates apiary "Hill" and hive "7" and keeps the apiary id in a static field that
 * harvest() puts on each record, so each test calls hive() before adding harvests. Records are
 * stored through Records.db and read back with stored(), so the tests check both what the screens
 * show and what they saved.
 */
package com.soltavia.apiarybook;

import static com.soltavia.apiarybook.ApiariesFragmentTest.section;
import static com.soltavia.apiarybook.Records.db;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.soltavia.apiarybook.model2.HarvestRecord;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HarvestsTest {

    /**
     * Set by hive(); harvest() reads it, so hive() has to run first.
     */
    private static String apiary;

    private static String hive() {
        apiary = MainActivityTest.addApiary("Hill").getId();
        return Records.hive("7");
    }

    private static void harvest(String hiveId, String date, String product, String quantity) {
        HarvestRecord h = new HarvestRecord();
        h.setHarvestDate(date);
        h.setProduct(product);
        h.setQuantity(quantity);
        // Every helper harvest has the unit "pcs", which the exports and prints show as "pieces".
        h.setUnit("pcs");
        h.setHiveId(hiveId);
        h.setApiaryId(apiary);
        db(d -> d.insertHarvest(h));
    }

    private static List<HarvestRecord> stored(String hiveId) {
        // Filters only by hive id; every other filter is passed as null.
        return db(d -> d.listHarvests(null, hiveId, null, null, null, null));
    }

    private static AppHost hiveHarvests(String hiveId) {
        // Opens the list for one hive, passing its id and the hive number "7" to be shown.
        return AppHost.open(HarvestsActivity.class, "hiveid", hiveId, "hiveno", "7");
    }

    @Test
    public void addsAHarvestToTheHiveAndLaterSavesUpdateIt() {
        String hive = hive();
        AppHost host = hiveHarvests(hive);
        assertTrue(host.screenText().contains("7 - No harvests"));
        host.click("harvests_button_add");
        assertEquals("7", host.<TextView>view("harvest_hive").getText().toString());
        // The month argument is zero-based, as in Android's date picker, so 6 is stored as month
        // 07.
        Records.pickDate(host, "harvest_date", 2024, 6, 20);
        Records.choose(host, "harvest_unit", 3);
        // The first save creates the record and shows "Saved". Saving again on the same screen
        // updates that record, and only one record exists afterwards.
        host.type("harvest_product", "Comb honey").type("harvest_quantity", "12").click("harvest_button_save");
        assertEquals("Saved", AppHost.toast());
        host.type("harvest_description", "linden").click("harvest_button_save");
        assertEquals("Updated", AppHost.toast());

        // Going back to the list shows the updated count.
        assertTrue(host.back().screenText().contains("7 - 1 harvests"));
        List<HarvestRecord> harvests = stored(hive);
        assertEquals(1, harvests.size());
        HarvestRecord h = harvests.get(0);
        // The unit picked at choice 3 is stored as "pcs", and the apiary id is stored along with
        // the hive.
        assertEquals("20/07/2024 Comb honey 12 pcs linden " + apiary, h.getHarvestDate() + " " + h.getProduct() + " "
                + h.getQuantity() + " " + h.getUnit() + " " + h.getDescription() + " " + h.getApiaryId());
    }

    @Test
    public void opensAHarvestOfTheHiveToEditAndDeletesIt() {
        String hive = hive();
        harvest(hive, "03/07/2024", "Wax", "2");
        // Tapping row 0 opens the only harvest in the edit screen.
        AppHost host = Records.tapRow(hiveHarvests(hive), "harvests_listView", 0);
        assertEquals("Wax", host.<TextView>view("harvest_product").getText().toString());
        host.type("harvest_quantity", "3").click("harvest_button_save");
        assertEquals("Updated", AppHost.toast());
        assertEquals("3", stored(hive).get(0).getQuantity());

        // Once the delete is confirmed, the edit screen closes back to the list, which is empty
        // again.
        Records.confirm(host.click("harvest_button_delete"));
        assertEquals(HarvestsActivity.class, host.top().getClass());
        assertTrue(host.screenText().contains("7 - No harvests"));
        assertEquals(0, stored(hive).size());
    }

    @Test
    public void searchesPrintsAndExportsTheHiveHarvests() throws Exception {
        String hive = hive();
        harvest(hive, "01/07/2024", "Honey", "20");
        harvest(hive, "02/07/2024", "Pollen", "1");
        // The search "Poll" keeps only the pollen harvest, and the export and print that follow
        // cover just that row.
        AppHost host = Records.search(hiveHarvests(hive), "Poll");
        assertTrue(host.screenText().contains("7 - 1 harvests"));
        // Row 1 of the export is the pollen harvest: its date, quantity, unit word and an empty
        // description.
        assertEquals("02/07/2024,1,pieces,", Records.exported(host, "Harvests").get(1));
        assertEquals("<b>Harvests</b><br/>- Date: 02/07/2024; Quantity: 1; Unit: pieces; Description: null<br/>", Records.printed(host));
    }

    @Test
    public void harvestsSectionListsTheApiaryHarvestsWithTheirHivesAndAddsOne() throws Exception {
        harvest(hive(), "01/07/2024", "Honey", "20");
        harvest(Records.hive("9"), "02/07/2024", "Pollen", "1");
        // Opens the Harvests section through navigation; it lists the harvests of every hive of
        // the apiary.
        AppHost host = section("nav_harvest");
        assertEquals("Harvests", host.title());
        assertTrue(host.screenText().contains("2 harvests"));
        assertTrue(Records.search(host, "Hon").screenText().contains("1 harvests"));
        // The apiary-wide export adds the hive number as a last column.
        assertEquals("01/07/2024,20,pieces,,7", Records.exported(host, "Harvests").get(1));
        assertTrue(Records.printed(host).contains("Date: 01/07/2024; Quantity: 20; "));

        Records.tapRow(host.back(), "harvests_listView", 0);
        // A harvest opened from the section shows its hive.
        assertEquals("7", host.<TextView>view("harvest_hive").getText().toString());
        host.back().click("harvests_button_add");
        // Adding a harvest from the section starts with the hive field empty.
        assertEquals("", host.<TextView>view("harvest_hive").getText().toString());
        Records.pickDate(host, "harvest_date", 2024, 7, 1).type("harvest_product", "Honey").click("harvest_button_save").back();
        assertTrue(host.screenText().contains("2 harvests"));
    }
}
