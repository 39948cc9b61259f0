/*
 * Drives the varroa-test screens of one hive and of the whole apiary through AppHost, then checks
 * the results on screen and in the database through Records.db. Each test first calls hive(),
 * which adds an apiary and a hive numbered 7 and keeps the apiary id in a static field. test()
 * inserts fixtures against that id, so it must run after hive(). stored() reads the hive's records
 * back newest first. hiveTests() opens the list the way the hive screen does, passing the hive id
 * and the number that heads the "7 - ..." text.
 */
package com.soltavia.apiarybook;

import static com.soltavia.apiarybook.ApiariesFragmentTest.section;
import static com.soltavia.apiarybook.Records.db;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;
import android.widget.TextView;

import com.soltavia.apiarybook.model2.VarroaTest;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VarroaMitesTest {

    /**
     * Set by hive() and read by test(), so it always holds the apiary of the latest hive() call.
     */
    private static String apiary;

    private static String hive() {
        apiary = MainActivityTest.addApiary("Hill").getId();
        return Records.hive("7");
    }

    /**
     * Fixtures always carry 12 mites, level High and infestation PerDay, which is why the exports
     * and printouts below show "12", "High" and "Natural drop per day".
     */
    private static void test(String hiveId, String date, String method, String description) {
        VarroaTest t = new VarroaTest();
        t.setVarroaDate(date);
        t.setNumber("12");
        t.setMethod(method);
        t.setLevel("High");
        t.setInfestation("PerDay");
        t.setDescription(description);
        t.setHiveId(hiveId);
        t.setApiaryId(apiary);
        db(d -> d.insertVarroaMite(t));
    }

    private static List<VarroaTest> stored(String hiveId) {
        // The nulls leave every other filter open, and "DESC" puts the newest date first.
        return db(d -> d.listVarroaMites(null, hiveId, null, null, null, null, null, "DESC"));
    }

    private static AppHost hiveTests(String hiveId) {
        return AppHost.open(VarroaMitesActivity.class, "hiveid", hiveId, "hiveno", "7");
    }

    @Test
    public void addsAVarroaTestToTheHiveAndLaterSavesUpdateIt() {
        String hive = hive();
        AppHost host = hiveTests(hive);
        assertTrue(host.screenText().contains("7 - No varroa tests"));
        host.click("varroa_mites_button_add");
        assertEquals("7", host.<TextView>view("varroa_mite_hive").getText().toString());
        // The month counts from 0 like Calendar, so 2024, 7, 15 is stored as 15/08/2024.
        Records.pickDate(host, "varroa_mite_date", 2024, 7, 15);
        Records.choose(host, "varroa_mite_method", 1);
        Records.choose(host, "varroa_mite_level", 1);
        Records.choose(host, "varroa_mite_infestation", 1);
        host.type("varroa_mite_number", "3").click("varroa_mite_button_save");
        assertEquals("Saved", AppHost.toast());
        // The second save on the same screen updates the record just saved rather than inserting
        // another, so the hive ends with one test.
        host.type("varroa_mite_description", "after harvest").click("varroa_mite_button_save");
        assertEquals("Updated", AppHost.toast());

        assertTrue(host.back().screenText().contains("7 - 1 tests"));
        List<VarroaTest> tests = stored(hive);
        assertEquals(1, tests.size());
        VarroaTest t = tests.get(0);
        // The date, choices and number come from the first save, the description from the second
        // and the apiary from hive(); index 1 of each spinner gave SugarRoll, Medium and
        // Per100Bees.
        assertEquals("15/08/2024 SugarRoll 3 Medium Per100Bees after harvest " + apiary, t.getVarroaDate() + " " + t.getMethod()
                + " " + t.getNumber() + " " + t.getLevel() + " " + t.getInfestation() + " " + t.getDescription() + " " + t.getApiaryId());
    }

    @Test
    public void opensAVarroaTestOfTheHiveToEditAndDeletesIt() {
        String hive = hive();
        test(hive, "03/07/2024", "AlcoholWash", "spring");
        AppHost host = Records.tapRow(hiveTests(hive), "varroa_mites_listView", 0);
        // The stored AlcoholWash method and High level put both spinners on position 2.
        assertEquals(2, host.<Spinner>view("varroa_mite_method").getSelectedItemPosition());
        assertEquals(2, host.<Spinner>view("varroa_mite_level").getSelectedItemPosition());
        host.type("varroa_mite_number", "20").click("varroa_mite_button_save");
        assertEquals("Updated", AppHost.toast());
        assertEquals("20 AlcoholWash", stored(hive).get(0).getNumber() + " " + stored(hive).get(0).getMethod());

        Records.confirm(host.click("varroa_mite_button_delete"));
        assertEquals(VarroaMitesActivity.class, host.top().getClass());
        assertTrue(host.screenText().contains("7 - No varroa tests"));
        assertEquals(0, stored(hive).size());
    }

    @Test
    public void filtersSearchesPrintsAndExportsTheHiveTests() throws Exception {
        String hive = hive();
        test(hive, "01/07/2024", "StickyBoard", "spring");
        test(hive, "02/07/2024", "StickyBoard", "summer");
        test(hive, "03/07/2024", "Visual", "summer");
        // Method filter index 0 is Sticky board, which matches two of the three fixtures.
        AppHost host = Records.pick(hiveTests(hive).menu("action_varroa_mites_method"), 0);
        assertTrue(host.screenText().contains("7 - Sticky board - 2 tests"));
        // The search stays in force alongside the method filter, so only the summer sticky-board
        // test remains. Clearing the method filter then leaves the two summer tests.
        assertTrue(Records.search(host, "sum").screenText().contains("7 - Sticky board - 1 tests"));
        assertTrue(host.menu("action_varroa_mites_all").screenText().contains("7 - 2 tests"));

        // Index 1 holds the newest summer test because the list runs newest first. The export
        // shows the infestation's label, not the stored key.
        assertEquals("03/07/2024,Visual,12,Natural drop per day,High,summer", Records.exported(host, "Varroa tests").get(1));
        assertTrue(Records.printed(host).startsWith("<b>Varroa tests</b><br/>- Date: 03/07/2024; Method: Visual; Number of mites: 12; "
                + "Infestation: Natural drop per day; Level: High; Description: summer<br/>"));
        assertEquals(VarroaMitesGraphActivity.class, host.back().menu("action_graph").top().getClass());
    }

    @Test
    public void varroaSectionListsTheApiaryTestsWithTheirHivesAndAddsOne() throws Exception {
        // hive() runs as the argument, so apiary is set before test() uses it. The second hive is
        // numbered 9 in the same apiary.
        test(hive(), "01/07/2024", "StickyBoard", "spring");
        test(Records.hive("9"), "02/07/2024", "Visual", "summer");
        AppHost host = section("nav_varroa_mites");
        assertEquals("Varroa tests", host.title());
        assertTrue(host.screenText().contains("2 tests"));
        assertTrue(Records.pick(host.menu("action_varroa_mites_method"), 0).screenText().contains("Sticky board - 1 tests"));
        // The apiary section's export adds the hive number as the last column.
        assertEquals("01/07/2024,Sticky board,12,Natural drop per day,High,spring,7", Records.exported(host, "Varroa tests").get(1));
        assertTrue(Records.printed(host).contains("- Date: 01/07/2024; Method: Sticky board; Number of mites: 12; "));

        // Row 0 is the one sticky-board test still shown under the method filter, and it belongs
        // to hive 7.
        Records.tapRow(host.back(), "varroa_mites_listView", 0);
        assertEquals("7", host.<TextView>view("varroa_mite_hive").getText().toString());
        host.back().menu("action_varroa_mites_all").click("varroa_mites_button_add");
        // Adding from the section has no hive preset, so the hive field stays empty.
        assertEquals("", host.<TextView>view("varroa_mite_hive").getText().toString());
        Records.pickDate(host, "varroa_mite_date", 2024, 7, 1).click("varroa_mite_button_save").back();
        assertTrue(host.screenText().contains("3 tests"));
        // Only hive 9's test has a summer description; the test added here has none.
        assertTrue(Records.search(host, "summ").screenText().contains("1 tests"));
    }
}
