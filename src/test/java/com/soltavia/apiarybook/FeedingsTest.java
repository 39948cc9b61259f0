/*
 * Drives the hive's feedings screen and the apiary-wide feedings section under Robolectric,
 * checking both what the screens show and what the database holds. Each test first calls hive(),
 * which creates the apiary Hill and hive 7 and keeps the apiary id in the shared static field.
 * feeding() then inserts fixture rows into that apiary, and stored() reads a hive's rows back so
 * that assertions do not rest on the screen alone. hiveFeedings() opens the per-hive screen, while
 * section() opens the apiary-wide list.
 */
package com.soltavia.apiarybook;

import static com.soltavia.apiarybook.ApiariesFragmentTest.section;
import static com.soltavia.apiarybook.Records.db;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;
import android.widget.TextView;

import com.soltavia.apiarybook.model2.Feeding;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FeedingsTest {

    /**
     * Set by hive() and read by feeding(), so hive() must run before any fixture row is inserted;
     * being static, each test overwrites it.
     */
    private static String apiary;

    /**
     * Inserts one feeding straight into the database, bypassing the form; type and unit are fixed
     * as Stimulative and kg, which the export and print checks below expect.
     */
    private static void feeding(String hiveId, String date, String foodType, String quantity) {
        Feeding f = new Feeding();
        f.setFeedingDate(date);
        f.setFeedingType("Stimulative");
        f.setFoodType(foodType);
        f.setQuantity(quantity);
        f.setUnit("kg");
        f.setHiveId(hiveId);
        f.setApiaryId(apiary);
        db(d -> d.insertFeeding(f));
    }

    /**
     * Passes only the hive id and a DESC order to listFeedings, so the result is the hive's stored
     * rows rather than whatever the list screen has filtered.
     */
    private static List<Feeding> stored(String hiveId) {
        return db(d -> d.listFeedings(null, hiveId, null, null, null, null, null, "DESC"));
    }

    /**
     * The hive number 7 given here matches the hive made by hive(); the screen headers asserted
     * below start with it.
     */
    private static AppHost hiveFeedings(String hiveId) {
        return AppHost.open(FeedingsActivity.class, "hiveid", hiveId, "hiveno", "7");
    }

    private static String hive() {
        apiary = MainActivityTest.addApiary("Hill").getId();
        return Records.hive("7");
    }

    @Test
    public void addsAFeedingToTheHiveAndLaterSavesUpdateIt() {
        String hive = hive();
        AppHost host = hiveFeedings(hive);
        assertTrue(host.screenText().contains("7 - No feedings"));
        host.click("feedings_button_add");
        assertEquals("7", host.<TextView>view("feeding_hive").getText().toString());
        // The expected stored date 12/05/2024 shows that the month 4 given here counts from zero.
        Records.pickDate(host, "feeding_date", 2024, 4, 12);
        // Type position 2 and food type position 3 come back as Winter and PollenPatty in the
        // final assertion.
        Records.choose(host, "feeding_type", 2);
        Records.choose(host, "feeding_food_type", 3);
        host.type("feeding_quantity", "2.5").click("feeding_button_save");
        assertEquals("Saved", AppHost.toast());
        // A second save on the same form gives Updated rather than a new row; the count of 1 below
        // confirms it.
        host.type("feeding_description", "before rain").click("feeding_button_save");
        assertEquals("Updated", AppHost.toast());

        assertTrue(host.back().screenText().contains("7 - 1 feedings"));
        List<Feeding> feedings = stored(hive);
        assertEquals(1, feedings.size());
        Feeding f = feedings.get(0);
        assertEquals("12/05/2024 Winter PollenPatty 2.5 kg before rain " + apiary, f.getFeedingDate() + " " + f.getFeedingType()
                + " " + f.getFoodType() + " " + f.getQuantity() + " " + f.getUnit() + " " + f.getDescription() + " " + f.getApiaryId());
    }

    @Test
    public void opensAFeedingOfTheHiveToEditAndDeletesIt() {
        String hive = hive();
        feeding(hive, "03/04/2024", "Honey", "1");
        AppHost host = Records.tapRow(hiveFeedings(hive), "feedings_listView", 0);
        assertEquals("03/04/2024", host.<TextView>view("feeding_date").getText().toString());
        // Position 2 of the food-type spinner is Honey, the fixture's food type.
        assertEquals(2, host.<Spinner>view("feeding_food_type").getSelectedItemPosition());
        host.type("feeding_quantity", "4").click("feeding_button_save");
        assertEquals("Updated", AppHost.toast());
        assertEquals("4 Honey", stored(hive).get(0).getQuantity() + " " + stored(hive).get(0).getFoodType());

        // After the deletion is confirmed the form closes, leaving the feedings list on top with
        // its header back to No feedings.
        Records.confirm(host.click("feeding_button_delete"));
        assertEquals(FeedingsActivity.class, host.top().getClass());
        assertTrue(host.screenText().contains("7 - No feedings"));
        assertEquals(0, stored(hive).size());
    }

    @Test
    public void filtersTheHiveFeedingsByFoodTypeWithTheirTotalAndSearches() {
        String hive = hive();
        feeding(hive, "01/04/2024", "SugarSyrup", "2");
        feeding(hive, "02/04/2024", "SugarSyrup", "1.5");
        feeding(hive, "03/04/2024", "Fondant", "1");
        // Food-type filter position 0 is Sugar syrup; its total adds the two matching quantities,
        // 2 + 1.5 = 3.5, and leaves out the Fondant row.
        AppHost host = Records.pick(hiveFeedings(hive).menu("action_feedings_food_type"), 0);
        assertTrue(host.screenText(), host.screenText().contains("7 - Sugar syrup - 2 feedings\nTotal quantity: 3.5"));
        host.menu("action_feedings_all");
        assertTrue(host.screenText().contains("7 - 3 feedings"));
        // Searching Fond leaves only the Fondant feeding.
        assertTrue(Records.search(host, "Fond").screenText().contains("7 - 1 feedings"));
        assertEquals(FeedingsGraphActivity.class, host.menu("action_graph").top().getClass());
    }

    @Test
    public void printsAndExportsTheHiveFeedings() throws Exception {
        String hive = hive();
        feeding(hive, "01/04/2024", "SugarSyrup", "2");
        AppHost host = hiveFeedings(hive);
        List<String> csv = Records.exported(host, "Feedings");
        assertEquals(2, csv.size());
        assertEquals("01/04/2024,Stimulative,Sugar syrup,,,,2,kg,,7", csv.get(1));
        String html = Records.printed(host);
        assertTrue(html, html.startsWith("<b>Feedings</b><br/>- Date: 01/04/2024; Type: Stimulative; Food type: Sugar syrup; "));
        assertTrue(html, html.contains("Quantity: 2; Unit: kg; "));
    }

    @Test
    public void feedingsSectionListsTheApiaryFeedingsWithTheirHivesAndAddsOne() {
        String hive = hive();
        feeding(hive, "01/04/2024", "SugarSyrup", "2");
        // Hive 9 is made in the same apiary, since the static apiary id is still the one hive()
        // set.
        feeding(Records.hive("9"), "02/04/2024", "Fondant", "1");
        AppHost host = section("nav_feedings");
        assertEquals("Feedings", host.title());
        assertTrue(host.screenText().contains("2 feedings"));
        assertTrue(Records.pick(host.menu("action_feedings_food_type"), 1).screenText().contains("Fondant - 1 feedings"));
        // The apiary-wide list shows each feeding's hive number.
        assertTrue(host.screenText().contains("9"));

        // With the Fondant filter still on, row 0 is hive 9's feeding, so its form shows hive 9.
        Records.tapRow(host, "feedings_listView", 0);
        assertEquals("9", host.<TextView>view("feeding_hive").getText().toString());
        // A feeding added from the section with the filter cleared starts with no hive, unlike one
        // added from a hive's screen.
        host.back().menu("action_feedings_all").click("feedings_button_add");
        assertEquals("", host.<TextView>view("feeding_hive").getText().toString());
        Records.pickDate(host, "feeding_date", 2024, 3, 5).click("feeding_button_save").back();
        assertTrue(host.screenText().contains("3 feedings"));
    }

    @Test
    public void feedingsSectionPrintsAndExportsWithTheHives() throws Exception {
        // hive() runs as an argument before feeding() starts, so the apiary id is set in time.
        feeding(hive(), "01/04/2024", "Honey", "3");
        AppHost host = section("nav_feedings");
        assertEquals("01/04/2024,Stimulative,Honey,,,,3,kg,,7", Records.exported(host, "Feedings").get(1));
        assertTrue(Records.printed(host).contains("Date: 01/04/2024; Type: Stimulative; Food type: Honey; "));
    }
}
