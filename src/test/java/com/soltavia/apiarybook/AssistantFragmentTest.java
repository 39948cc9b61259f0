/*
 * Checks the assistant section. assistant() stores one apiary with hives, queens, a forage site
 * and an inspection, then opens the section from the drawer. The tests compare the listed tips,
 * their detail screen, the printed HTML and the exported CSV rows with those records. The hive and
 * queen helpers write through Records.db and read the static apiary field, which assistant() sets
 * before calling them.
 */
package com.soltavia.apiarybook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.material.navigation.NavigationView;
import com.soltavia.apiarybook.model2.ForageSite;
import com.soltavia.apiarybook.model2.HiveInspection;
import com.soltavia.apiarybook.model2.HiveRecord;
import com.soltavia.apiarybook.model2.Queen;
import com.soltavia.apiarybook.model2.QueenRecord;

import java.io.IOException;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The assistant: advice read from the apiary's queens, hives, forage and inspections. */
@RunWith(RobolectricTestRunner.class)
public class AssistantFragmentTest {

    /**
     * Id of the current test's apiary; hive() stores its hives under it.
     */
    private static String apiary;

    private static String hive(String strength, String state) {
        HiveRecord hive = new HiveRecord();
        hive.setApiaryId(apiary);
        hive.setBeeStrength(strength);
        hive.setHiveState(state);
        // Returns the new hive's id, so queens and the inspection can point at it.
        return Records.db(db -> db.insertHive(hive)).getId();
    }

    private static void queen(int yearsBack, String state, String hiveId) {
        Queen queen = new Queen();
        // The year is counted back from the clock's current year, so yearsBack 2 gives a queen two
        // years old whichever year the test runs in.
        queen.setYear(String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - yearsBack));
        queen.setState(state);
        QueenRecord inHive = new QueenRecord();
        // The queen is stored first, and her id then links her to the hive through a separate
        // QueenRecord.
        inHive.setQueenId(Records.db(db -> db.insertQueen(queen)).getId());
        inHive.setHiveId(hiveId);
        Records.db(db -> db.insertHiveQueen(inHive));
    }

    /** Queens of 1, 2 and 4 years (and a dead one), a weak hive among others, a forage in flower, an inspection. */
    private static AppHost assistant() {
        apiary = MainActivityTest.addApiary("Hill field").getId();
        String weak = hive("30", "Active");
        // A sold hive with the same low strength; the expected tips count only one weak hive, so
        // this one is left out.
        hive("30", "Sold");
        String strong = hive("60", "Active");
        queen(1, "Laying", weak);
        queen(2, "Laying", strong);
        queen(4, "Laying", strong);
        // A dead queen of four years; the expected tips count one queen older than two years, so
        // she is left out.
        queen(4, "Dead", strong);
        ForageSite lime = new ForageSite();
        lime.setApiaryId(apiary);
        lime.setName("Lime tree");
        // Calendar.MONTH counts from 0, so 1 is added: for May this is 4 + 1, formatted as "05",
        // the current month.
        lime.setStartMonth(String.format("%02d", Calendar.getInstance().get(Calendar.MONTH) + 1));
        Records.db(db -> db.insertForage(lime));
        HiveInspection inspection = new HiveInspection();
        inspection.setApiaryId(apiary);
        inspection.setHiveId(weak);
        // Dated today, so it counts as an inspection of this month.
        inspection.setInspectionDate(TimelineFragmentTest.day(Calendar.DATE, 0));
        Records.db(db -> db.insertHiveInspection(inspection));
        AppHost host = AppHost.launch().wait(2000);
        ((NavigationView) host.view("nav_view")).getMenu().performIdentifierAction(R.id.nav_assistant, 0);
        return host.settle();
    }

    @Test
    public void adviceFollowsTheRecordsAndOpensInDetail() {
        AppHost host = assistant();
        assertEquals("Assistant", host.title());
        // Six tips: the three queen ages, the weak hives, the forage in flower and the
        // inspections.
        assertTrue(host.screenText().contains("6 tips"));
        assertEquals("1 Queens born last year\n1 Queens born two years ago\n1 Queens older than two years\n"
                + "1 Hives with a bee strength under 50\nIn flower this month: Lime tree\n1 inspections this month\n",
                TimelineFragmentTest.rows(host, "assistant_listView"));

        // Row 3, counted from 0, is the weak hives tip; its detail screen shows the tip followed
        // by assistant_advice4.
        Records.tapRow(host, "assistant_listView", 3);
        assertEquals(AssistantActivity.class, host.top().getClass());
        assertEquals("1 Hives with a bee strength under 50\n" + AppHost.app().getString(R.string.assistant_advice4),
                host.screenText().substring(host.screenText().indexOf("1 Hives")));
        // Back on the list, row 5 is the inspections tip, whose detail ends with assistant_zero.
        Records.tapRow(host.back(), "assistant_listView", 5);
        assertTrue(host.screenText().endsWith(AppHost.app().getString(R.string.assistant_zero)));
    }

    @Test
    public void adviceIsPrintedAndExported() throws IOException {
        AppHost host = assistant();
        String html = Records.printed(host);
        // Each tip is printed as "- ", its text, " - " and its advice, ended by <br/>.
        assertTrue(html.startsWith("<b>Assistant</b><br/>- 1 Queens born last year - "
                + AppHost.app().getString(R.string.assistant_advice1) + "<br/>"));
        List<String> rows = Records.exported(host.back(), "Assistant");
        assertEquals("Name,Description", rows.get(0));
        assertEquals("In flower this month: Lime tree," + AppHost.app().getString(R.string.assistant_advice5), rows.get(5));
        // A header plus one row per tip gives seven rows.
        assertEquals(7, rows.size());
    }
}
