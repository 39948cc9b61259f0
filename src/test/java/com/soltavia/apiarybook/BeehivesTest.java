/*
 * Tests the hive census section: the entry form's validation order, the totals it works out, the
 * switch from insert to update, deletion, and export, print and graph of a stored entry. stored()
 * reads entries straight from the database, newest first, so get(0) is the entry under test. The
 * second test inserts its row directly, with totals set by hand, and checks how the section
 * renders it.
 */
package com.soltavia.apiarybook;

import static com.soltavia.apiarybook.ApiariesFragmentTest.section;
import static com.soltavia.apiarybook.Records.db;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.soltavia.apiarybook.model2.HiveCensus;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The hive census section and its entry form. */
@RunWith(RobolectricTestRunner.class)
public class BeehivesTest {

    private static String text(AppHost host, String id) {
        return host.<TextView>view(id).getText().toString();
    }

    private static List<HiveCensus> stored(String apiary) {
        // The null arguments leave the filters open, and "DESC" puts the newest entry first.
        return db(d -> d.listBeehives(apiary, null, null, null, "DESC"));
    }

    @Test
    public void addsACensusEntryWithItsTotalsThenEditsAndDeletesIt() {
        String apiary = Hives.apiary();
        AppHost host = section("nav_beehives");
        assertEquals("Hive census", host.title());
        assertEquals("No census entries", text(host, "beehives_zero"));
        host.click("beehives_button_add").click("beehive_button_save");
        // A save is refused with a toast while the date is missing, and then while the initial
        // number is missing.
        assertEquals("Please choose a date", AppHost.toast());
        // The month argument 2 comes out as March in the stored date, 01/03/2024.
        Records.pickDate(host, "beehive_date", 2024, 2, 1).click("beehive_button_save");
        assertEquals("Initial number", AppHost.toast());
        host.type("beehive_initialno", "10").type("beehive_inpurchases", "2").type("beehive_intransfer", "1");
        host.type("beehive_inswarming", "3").type("beehive_outsales", "1").type("beehive_outunification", "2");
        host.type("beehive_outloss", "1").click("beehive_button_save");
        assertEquals("Saved", AppHost.toast());
        // In total = purchases 2 + transfer 1 + swarming 3 = 6; out total = sales 1 + unification
        // 2 + loss 1 = 4; final = 10 + 6 − 4 = 12.
        assertEquals("6 4 12", text(host, "beehive_intotal") + " " + text(host, "beehive_outtotal") + " " + text(host, "beehive_finalno"));
        // The second save on the same open form updates the entry instead of adding one. The
        // non-numeric out-transfer "x" is stored as typed, and the out total stays 4.
        host.type("beehive_outtransfer", "x").type("beehive_description", "spring count").click("beehive_button_save");
        assertEquals("Updated", AppHost.toast());
        // The count label reuses the beehives_zero view that shows the empty message.
        assertEquals("1 census entries", text(host.back(), "beehives_zero"));
        HiveCensus c = stored(apiary).get(0);
        assertEquals("01/03/2024 10 6 x 4 12 spring count", String.join(" ", c.getBeehiveDate(), c.getInitialNo(), c.getInTotal(),
                c.getOutTransfer(), c.getOutTotal(), c.getFinalNo(), c.getDescription()));

        // Tapping the row reopens the form filled from the stored entry, and the delete needs
        // confirming.
        Records.tapRow(host, "beehives_listView", 0);
        assertEquals("10", text(host, "beehive_initialno"));
        Records.confirm(host.click("beehive_button_delete"));
        assertEquals("No census entries", text(host, "beehives_zero"));
        assertEquals(0, stored(apiary).size());
    }

    @Test
    public void printsAndExportsTheCensus() throws Exception {
        String apiary = Hives.apiary();
        // Inserted directly, so the totals are only what is set here; the form's arithmetic is not
        // applied.
        HiveCensus census = new HiveCensus();
        census.setApiaryId(apiary);
        census.setBeehiveDate("01/03/2024");
        census.setInitialNo("10");
        census.setInPurchases("2");
        census.setInTotal("2");
        census.setOutSales("1");
        census.setOutTotal("1");
        census.setFinalNo("11");
        census.setDescription("spring count");
        db(d -> d.insertBeehive(census));
        AppHost host = section("nav_beehives");
        assertEquals("1 census entries", text(host, "beehives_zero"));
        assertEquals("01/03/2024,10,2,,,2,1,,,,1,11,spring count", Records.exported(host, "Hive census").get(1));
        assertTrue(Records.printed(host).startsWith("<b>Hive census</b><br/>- Date: 01/03/2024; Initial number: 10; Purchases: 2; "));
        // The graph action is on the section's menu and opens the census graph screen.
        assertEquals(BeehivesGraphActivity.class, host.back().menu("action_beehives_graph").top().getClass());
    }
}
