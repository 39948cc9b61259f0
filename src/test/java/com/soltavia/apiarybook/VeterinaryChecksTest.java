/*
 * Drives the veterinary-check section of the main screen for one apiary and checks the screen, the
 * stored rows and the export and print output. Each test sets the static apiary field at its
 * start. That must happen before check() inserts a fixture or stored() lists the apiary's checks,
 * because both read the field. Fixtures set only the date, the examined part and a healthy
 * conclusion, and leave condition, samples and veterinarian unset.
 */
package com.soltavia.apiarybook;

import static com.soltavia.apiarybook.ApiariesFragmentTest.section;
import static com.soltavia.apiarybook.Records.db;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.soltavia.apiarybook.model2.InspectionRecord;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VeterinaryChecksTest {

    private static String apiary;

    private static void check(String date, String examined) {
        InspectionRecord c = new InspectionRecord();
        c.setCheckDate(date);
        c.setExamined(examined);
        c.setConclusion("healthy");
        c.setApiaryId(apiary);
        db(d -> d.insertVeterinaryCheck(c));
    }

    private static List<InspectionRecord> stored() {
        // Only the apiary filter is given; the other nulls leave the list unfiltered.
        return db(d -> d.listVeterinaryChecks(apiary, null, null, null, null, null));
    }

    @Test
    public void addsACheckToTheApiaryAndLaterSavesUpdateIt() {
        apiary = MainActivityTest.addApiary("Hill").getId();
        AppHost host = section("nav_veterinary_checks");
        assertEquals("Veterinary checks", host.title());
        assertTrue(host.screenText().contains("No veterinary checks"));
        host.click("veterinary_checks_button_add");
        // Months count from 0, so 2024, 2, 4 is saved as 04/03/2024.
        Records.pickDate(host, "veterinary_check_date", 2024, 2, 4);
        host.type("veterinary_check_examined", "Brood combs").type("veterinary_check_condition", "good")
                .type("veterinary_check_samples", "2 combs").type("veterinary_check_conclusion", "no foulbrood")
                .click("veterinary_check_button_save");
        assertEquals("Saved", AppHost.toast());
        // The screen keeps the record it saved, so this save updates it and the apiary still has
        // one check.
        host.type("veterinary_check_person", "Dr. Pop").click("veterinary_check_button_save");
        assertEquals("Updated", AppHost.toast());

        assertTrue(host.back().screenText().contains("1 veterinary checks"));
        List<InspectionRecord> checks = stored();
        assertEquals(1, checks.size());
        InspectionRecord c = checks.get(0);
        assertEquals("04/03/2024 Brood combs good 2 combs no foulbrood Dr. Pop", c.getCheckDate() + " " + c.getExamined() + " "
                + c.getCondition() + " " + c.getSamples() + " " + c.getConclusion() + " " + c.getPerson());
    }

    @Test
    public void opensACheckToEditAndDeletesIt() {
        apiary = MainActivityTest.addApiary("Hill").getId();
        check("03/07/2024", "Bees");
        AppHost host = Records.tapRow(section("nav_veterinary_checks"), "veterinary_checks_listView", 0);
        assertEquals("healthy", host.<TextView>view("veterinary_check_conclusion").getText().toString());
        host.type("veterinary_check_samples", "none").click("veterinary_check_button_save");
        assertEquals("Updated", AppHost.toast());
        // Editing the samples leaves the other stored fields as they were.
        assertEquals("none Bees", stored().get(0).getSamples() + " " + stored().get(0).getExamined());

        Records.confirm(host.click("veterinary_check_button_delete"));
        // The checks list lives in the main screen, so deleting the open check returns there.
        assertEquals(MainActivity.class, host.top().getClass());
        assertTrue(host.screenText().contains("No veterinary checks"));
        assertEquals(0, stored().size());
    }

    @Test
    public void searchesPrintsAndExportsTheChecks() throws Exception {
        apiary = MainActivityTest.addApiary("Hill").getId();
        check("01/07/2024", "Bees");
        check("02/07/2024", "Combs");
        // Of the two fixtures, only the Combs check matches "Com".
        AppHost host = Records.search(section("nav_veterinary_checks"), "Com");
        assertTrue(host.screenText().contains("1 veterinary checks"));
        // The unset fields export as empty columns but print as the word null.
        assertEquals("02/07/2024,Combs,,,healthy,", Records.exported(host, "Veterinary checks").get(1));
        assertEquals("<b>Veterinary checks</b><br/>- Date: 02/07/2024; Examined: Combs; Condition: null; Samples: null; "
                + "Conclusion: healthy; Veterinarian: null<br/>", Records.printed(host));
    }
}
