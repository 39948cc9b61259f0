/*
 * Robolectric tests of the hives section of the main screen. They check that it lists only the
 * current apiary's hives, each with its queen. They also cover search, the filter menus and
 * sorting, and that the sort choice is kept in preferences. The remaining tests cover the graph,
 * NFC and barcode menu actions, the free limit on adding hives, and print and export. count reads
 * the header text, and order joins the hive numbers of the adapter rows in their shown order. Both
 * helpers need the section already on screen.
 */
package com.soltavia.apiarybook;

import static com.soltavia.apiarybook.ApiariesFragmentTest.section;
import static com.soltavia.apiarybook.Records.db;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.soltavia.apiarybook.model2.ColorTag;
import com.soltavia.apiarybook.model2.HiveRecord;
import com.soltavia.apiarybook.model2.HiveRecordExtra;
import com.soltavia.apiarybook.util.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HivesFragmentTest {

    private static String count(AppHost host) {
        return host.<TextView>view("hives_zero").getText().toString();
    }

    private static String order(AppHost host) {
        StringBuilder numbers = new StringBuilder();
        for (Object row : Hives.rows(host, "hives_listView")) {
            // Each adapter item is cast to HiveRecordExtra; an item of another type would fail the
            // cast.
            numbers.append(((HiveRecordExtra) row).getHiveNo());
        }
        return numbers.toString();
    }

    @Test
    public void listsTheApiaryHivesWithTheirQueenSearchesAndOpensOne() {
        Hives.apiary();
        Hives.hive("A1", h -> { });
        HiveRecord b2 = Hives.hive("B2", h -> h.setHiveState("Dead"));
        Hives.queen(b2.getId(), "Bella", "2023");
        // C3 belongs to apiary "999", not the current one, so the section counts only A1 and B2.
        Hives.hive("C3", h -> h.setApiaryId("999"));
        AppHost host = section("nav_hives");
        assertEquals("Hives", host.title());
        assertEquals("2 hives", count(host));
        // A row reads number, state, strength with a percent sign and strength type, then the
        // queen's name, state and year after a slash.
        assertTrue(host.screenText().contains("B2 - Dead 50% Medium / Bella Laying 2023"));

        // Searching "B" leaves only B2, so row 0 tapped next is B2 and its id goes to the details
        // screen as the "id" extra.
        assertEquals("1 hives", count(Records.search(host, "B")));
        Records.tapRow(host, "hives_listView", 0);
        assertEquals(HiveDetailsActivity.class, host.top().getClass());
        assertEquals(b2.getId(), host.top().getIntent().getStringExtra("id"));
    }

    @Test
    public void filtersByStarFlagStateLabelStrengthAndType() {
        Hives.apiary();
        ColorTag label = new ColorTag();
        label.setName("Queenless");
        db(d -> d.insertLabel(label));
        // Each filter below matches exactly one hive, so every header reads "- 1 hives" with the
        // chosen value in front.
        Hives.hive("A1", h -> { h.setStarred("true"); h.setLabel("Queenless"); h.setBeeStrengthType("Strong"); });
        Hives.hive("B2", h -> { h.setFlagged("true"); h.setHiveState("Dead"); h.setHiveType("Dadant"); });
        Hives.hive("C3", h -> { });
        AppHost host = section("nav_hives");
        assertEquals("Starred - 1 hives", count(host.menu("action_hives_starred")));
        assertEquals("Flagged - 1 hives", count(host.menu("action_hives_flagged")));
        // Status position 2 is Dead and position 1 is Inactive; label position 0 is the one stored
        // label, strength position 3 is Strong and type position 1 is the type B2 has.
        assertEquals("Dead - 1 hives", count(Records.pick(host.menu("action_hives_status"), 2)));
        assertEquals("Queenless - 1 hives", count(Records.pick(host.menu("action_hives_label"), 0)));
        assertEquals("Strong - 1 hives", count(Records.pick(host.menu("action_hives_strength"), 3)));
        assertEquals("Dadant - 1 hives", count(Records.pick(host.menu("action_hives_type"), 1)));
        // After the type filter only B2 is listed.
        assertEquals("B2", order(host));
        assertEquals("Inactive - No hives", count(Records.pick(host.menu("action_hives_status"), 1)));
        // The all action clears the filter and brings back all three hives.
        assertEquals("3 hives", count(host.menu("action_hives_all")));
    }

    @Test
    public void sortsByTheChosenColumnAndKeepsTheChoice() {
        Hives.apiary();
        Hives.hive("B", h -> h.setBeeStrength("90"));
        Hives.hive("A", h -> { h.setHiveDate("03/05/2024"); h.setBeeStrength("20"); });
        Hives.hive("C", h -> h.setHiveDate("02/05/2024"));
        AppHost host = section("nav_hives");
        // The default order follows the hive date, latest first: A is day 3, C day 2 and B day 1,
        // giving ACB.
        assertEquals("ACB", order(host));
        Records.confirm(Records.pick(host.menu("action_sort"), 2));
        // Sort position 2 orders by strength, highest first: B 90, C the default 50, A 20, giving
        // BCA.
        assertEquals("BCA", order(host));
        Records.confirm(Records.pick(host.menu("action_sort"), 1));
        // Sort position 1 orders by hive number; the choice is saved as "hiveno" and a fresh
        // section keeps ABC.
        assertEquals("ABC", order(host));
        assertEquals("hiveno", new AppPreferences(AppHost.app()).getHiveSortBy());
        assertEquals("ABC", order(section("nav_hives")));
        assertEquals(HivesGraphActivity.class, host.menu("action_graph").top().getClass());
        host.back().menu("action_nfc");
        // The test device has no NFC, so the NFC action shows the device error toast.
        assertEquals(AppHost.app().getString(R.string.nfc_device_error), AppHost.toast());
        // the barcode screen goes on to the scanner at once
        assertEquals(BarcodeCaptureActivity.class, host.menu("action_barcode").top().getClass());
    }

    @Test
    public void addingAHiveStopsAtTheFreeLimitUntilPaid() throws Exception {
        Hives.apiary();
        // Eight hives still allow the add form to open; the ninth, stored directly, makes the next
        // add stay on the main screen and show the subscription tip.
        for (int i = 1; i < 9; i++) {
            Hives.hive("H" + i, h -> { });
        }
        AppHost host = section("nav_hives").click("hives_button_add");
        assertEquals(HiveActivity.class, host.top().getClass());
        Hives.hive("H9", h -> { });
        host.back().click("hives_button_add");
        assertEquals(MainActivity.class, host.top().getClass());
        assertTrue(Members.subscriptionTip(host));

        // A signed-in paying member passes the limit and the add form opens again.
        Members.signedIn("Ann", true);
        host.click("hives_button_add");
        assertEquals(HiveActivity.class, host.top().getClass());
    }

    @Test
    public void printsAndExportsTheListedHives() throws Exception {
        Hives.apiary();
        HiveRecord a1 = Hives.hive("A1", h -> { h.setLabel("Queenless"); h.setDescription("calm"); });
        Hives.queen(a1.getId(), "Bella", "2023");
        AppHost host = section("nav_hives");
        // Export columns are number, frames, description, date, state, strength, strength type,
        // queen name, year and label; the print leaves out the label and adds a percent sign to
        // the strength.
        assertEquals("A1,10,calm,01/05/2024,Active,50,Medium,Bella,2023,Queenless", Records.exported(host, "Hives").get(1));
        assertEquals("<b>Hives</b><br/>- Hive no.: A1; frames: 10; Description: calm; Date: 01/05/2024; State: Active; "
                + "Bees strength: 50%; Strength type: Medium; Queen name: Bella; Year: 2023<br/>", Records.printed(host));
    }
}
