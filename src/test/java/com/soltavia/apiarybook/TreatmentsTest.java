/*
 * Tests the treatment screens, both the list for one hive, opened with hive id and number, and the
 * apiary-wide treatments section. hive creates an apiary and hive 7 and keeps the apiary id in a
 * static field that treatment then writes into each inserted record, so hive must run first; every
 * record inserted that way has the product Oxalic acid. stored reads a hive's treatments back from
 * the database, so each test can check what the screens saved, alongside the header counts and the
 * toasts.
 */
package com.soltavia.apiarybook;

import static com.soltavia.apiarybook.ApiariesFragmentTest.section;
import static com.soltavia.apiarybook.Records.db;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.soltavia.apiarybook.model2.TreatmentRecord;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TreatmentsTest {

    /**
     * Shared between hive and treatment; it holds the id of the apiary created by the last hive
     * call.
     */
    private static String apiary;

    private static String hive() {
        apiary = MainActivityTest.addApiary("Hill").getId();
        return Records.hive("7");
    }

    private static void treatment(String hiveId, String date, String disease) {
        TreatmentRecord t = new TreatmentRecord();
        t.setTreatmentDate(date);
        t.setDisease(disease);
        t.setProduct("Oxalic acid");
        t.setHiveId(hiveId);
        t.setApiaryId(apiary);
        db(d -> d.insertTreatment(t));
    }

    private static List<TreatmentRecord> stored(String hiveId) {
        // Only the hive id is given, and the other criteria stay null, so all of the hive's
        // treatments are returned.
        return db(d -> d.listTreatments(null, hiveId, null, null, null, null));
    }

    private static AppHost hiveTreatments(String hiveId) {
        return AppHost.open(TreatmentsActivity.class, "hiveid", hiveId, "hiveno", "7");
    }

    @Test
    public void addsATreatmentToTheHiveAndLaterSavesUpdateIt() {
        String hive = hive();
        AppHost host = hiveTreatments(hive);
        assertTrue(host.screenText().contains("7 - No treatments"));
        host.click("treatments_button_add");
        assertEquals("7", host.<TextView>view("treatment_hive").getText().toString());
        // Months are zero-based here: 8 is stored as month 09, as the assertion below shows.
        Records.pickDate(host, "treatment_date", 2024, 8, 1);
        Records.pickDate(host, "treatment_enddate", 2024, 8, 21);
        host.type("treatment_disease", "Varroosis").type("treatment_product", "Thymol").type("treatment_familyno", "1")
                .type("treatment_familydoses", "2").type("treatment_quantity", "50").click("treatment_button_save");
        assertEquals("Saved", AppHost.toast());
        // The first save inserted the record; a second save on the same screen updates it, so the
        // database ends with one record that also carries the person entered here.
        host.type("treatment_person", "Ann").click("treatment_button_save");
        assertEquals("Updated", AppHost.toast());

        assertTrue(host.back().screenText().contains("7 - 1 treatments"));
        List<TreatmentRecord> treatments = stored(hive);
        assertEquals(1, treatments.size());
        TreatmentRecord t = treatments.get(0);
        assertEquals("01/09/2024 21/09/2024 Varroosis Thymol 1 2 50 Ann " + apiary, t.getTreatmentDate() + " " + t.getEndDate() + " "
                + t.getDisease() + " " + t.getProduct() + " " + t.getFamilyNo() + " " + t.getFamilyDoses() + " "
                + t.getQuantity() + " " + t.getPerson() + " " + t.getApiaryId());
    }

    @Test
    public void opensATreatmentOfTheHiveToEditAndDeletesIt() {
        String hive = hive();
        treatment(hive, "03/07/2024", "Nosema");
        AppHost host = Records.tapRow(hiveTreatments(hive), "treatments_listView", 0);
        // The edit screen is filled from the stored record, here with the product that treatment
        // set.
        assertEquals("Oxalic acid", host.<TextView>view("treatment_product").getText().toString());
        // Only the quantity changes, and the assertion checks that the disease is kept.
        host.type("treatment_quantity", "30").click("treatment_button_save");
        assertEquals("Updated", AppHost.toast());
        assertEquals("30 Nosema", stored(hive).get(0).getQuantity() + " " + stored(hive).get(0).getDisease());

        // The confirmation must be accepted, after which the edit screen closes back to the now
        // empty list.
        Records.confirm(host.click("treatment_button_delete"));
        assertEquals(TreatmentsActivity.class, host.top().getClass());
        assertTrue(host.screenText().contains("7 - No treatments"));
        assertEquals(0, stored(hive).size());
    }

    @Test
    public void searchesPrintsAndExportsTheHiveTreatments() throws Exception {
        String hive = hive();
        treatment(hive, "01/07/2024", "Varroosis");
        treatment(hive, "02/07/2024", "Nosema");
        // Of the two treatments only Nosema contains Nos, so one row is left for the export and
        // the print.
        AppHost host = Records.search(hiveTreatments(hive), "Nos");
        assertTrue(host.screenText().contains("7 - 1 treatments"));
        // Unset fields export as empty columns (end date, colonies, doses, quantity and person),
        // while the print writes null for the same fields.
        assertEquals("02/07/2024,,Nosema,Oxalic acid,,,,", Records.exported(host, "Treatments").get(1));
        assertEquals("<b>Treatments</b><br/>- Date: 02/07/2024; End date: null; Disease: Nosema; Product: Oxalic acid; "
                + "Colonies: null; Doses per colony: null; Quantity: null; Applied by: null<br/>", Records.printed(host));
    }

    @Test
    public void treatmentsSectionListsTheApiaryTreatmentsWithTheirHivesAndAddsOne() throws Exception {
        // hive() runs first as the argument, setting the apiary id before treatment uses it, and
        // hive 9 lies in that apiary too.
        treatment(hive(), "01/07/2024", "Varroosis");
        treatment(Records.hive("9"), "02/07/2024", "Nosema");
        AppHost host = section("nav_treatments");
        assertEquals("Treatments", host.title());
        assertTrue(host.screenText().contains("2 treatments"));
        assertTrue(Records.search(host, "Var").screenText().contains("1 treatments"));
        // The section export appends the hive number as a ninth column.
        assertEquals("01/07/2024,,Varroosis,Oxalic acid,,,,,7", Records.exported(host, "Treatments").get(1));
        assertTrue(Records.printed(host).contains("- Date: 01/07/2024; End date: null; Disease: Varroosis; "));

        Records.tapRow(host.back(), "treatments_listView", 0);
        assertEquals("7", host.<TextView>view("treatment_hive").getText().toString());
        host.back().click("treatments_button_add");
        // A treatment added from the section has no hive preset.
        assertEquals("", host.<TextView>view("treatment_hive").getText().toString());
        Records.pickDate(host, "treatment_date", 2024, 7, 1).type("treatment_disease", "Varroosis").click("treatment_button_save").back();
        assertTrue(host.screenText().contains("2 treatments"));
    }
}
