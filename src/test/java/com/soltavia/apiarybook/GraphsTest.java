/*
 * Robolectric tests for the graph screens. Each test stores records through Records.db, opens a
 * screen with AppHost, and reads back the chart's data sets, x-axis labels and info text. The
 * @Before method makes a new apiary and hive "7", and the feeding and weight builders attach those
 * ids to every record they store. The Printer shadow replaces PrintManager so the print action
 * only records the job name; printsAndShares clears that name, compares it with the screen title
 * and then checks the shared JPEG. Dates come from day(), relative to the current year, so spinner
 * choices can be shown to separate this year's records from last year's.
 */
package com.soltavia.apiarybook;

import static com.soltavia.apiarybook.Records.db;
import static org.junit.Assert.assertEquals;
import static com.soltavia.apiarybook.ReportsTest.text;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;

import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.soltavia.apiarybook.model2.ActionRecord;
import com.soltavia.apiarybook.model2.Feeding;
import com.soltavia.apiarybook.model2.FinancialEntry;
import com.soltavia.apiarybook.model2.ForageSite;
import com.soltavia.apiarybook.model2.HiveCensus;
import com.soltavia.apiarybook.model2.HiveInspection;
import com.soltavia.apiarybook.model2.HiveRecord;
import com.soltavia.apiarybook.model2.HiveStatus;
import com.soltavia.apiarybook.model2.VarroaTest;
import com.soltavia.apiarybook.model2.WeightRecord;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The graph screens draw the stored records, show the one tapped, and print and share the chart. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GraphsTest.Printer.class)
public class GraphsTest {

    /** The system's print service, which takes the job the screen hands it. */
    @Implements(PrintManager.class)
    public static class Printer {
        /**
         * Name passed to the latest print call. It is static because Robolectric creates the
         * shadow itself and the test reads it through the class. It is cleared before each print
         * check so a name from an earlier print cannot pass the assertion.
         */
        static String job;

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            job = name;
            return null;
        }
    }

    /**
     * Read once from the clock when the class loads, so day() dates land in the current or
     * previous year whenever the tests run.
     */
    private static final int YEAR = Calendar.getInstance().get(Calendar.YEAR);
    private String apiary;
    private String hive;

    @Before
    public void hive() {
        // Runs before each test, so every test starts with a new apiary and a hive numbered "7";
        // the record builders below attach these ids.
        apiary = MainActivityTest.addApiary("Hill").getId();
        hive = Records.hive("7");
    }

    /** A day of this year (or of the year before, when last), as the app stores dates. */
    private static String day(int day, int month, boolean last) {
        // Formats as dd/MM/yyyy with zero padding: day(4, 4, false) gives "04/04/" followed by the
        // current year, and the same call with last set uses the year before.
        return String.format("%02d/%02d/%d", day, month, last ? YEAR - 1 : YEAR);
    }

    private static Chart<?> chart(AppHost host, String id) {
        return host.view(id);
    }

    /** Each series of the chart as "label: x,y x,y", in the chart's order. */
    private static List<String> series(AppHost host, String id) {
        List<String> all = new ArrayList<>();
        for (IDataSet<? extends Entry> set : chart(host, id).getData().getDataSets()) {
            StringBuilder line = new StringBuilder(set.getLabel() + ":");
            for (int i = 0; i < set.getEntryCount(); i++) {
                // Float x and y are appended as text, so 1 shows as "1.0" and 3.5 as "3.5". A set
                // with no entries leaves only "label:", which the weights test expects for its
                // empty marker sets.
                line.append(" ").append(set.getEntryForIndex(i).getX()).append(",").append(set.getEntryForIndex(i).getY());
            }
            all.add(line.toString());
        }
        return all;
    }

    /** The x axis labels at the values given. */
    private static String labels(AppHost host, String id, int... xs) {
        StringBuilder labels = new StringBuilder();
        for (int x : xs) {
            // Joins the labels with "|", adding the separator only once something is written. Each
            // label comes from the x-axis formatter, so the result matches what the screen draws,
            // such as dates or "Jan|Jun|Dec".
            labels.append(labels.length() == 0 ? "" : "|").append(chart(host, id).getXAxis().getFormattedLabel(x));
        }
        return labels.toString();
    }

    /** Taps an entry of the chart; the screen hears of it as the chart reports it. */
    private static String tap(AppHost host, String chartId, int set, int index, String infoId) {
        // Takes entry index of data set set and builds a Highlight from that entry's x, y and data
        // set index. It then calls the top activity's onValueSelected directly, so that activity
        // must implement OnChartValueSelectedListener. settle lets the screen update before the
        // info view's text is read.
        Entry e = chart(host, chartId).getData().getDataSets().get(set).getEntryForIndex(index);
        ((OnChartValueSelectedListener) host.top()).onValueSelected(e, new Highlight(e.getX(), e.getY(), set));
        return text(host.settle(), infoId);
    }

    /** Prints the chart (the job must bear the screen's title), then shares it as the JPEG image named. */
    private static void printsAndShares(AppHost host, String image) throws Exception {
        // Cleared first so that only a print made by this menu action can match the title.
        Printer.job = null;
        host.menu("action_print");
        assertEquals(host.title(), Printer.job);
        // The last sent intent wraps the share intent in EXTRA_INTENT, as a chooser does; the
        // inner intent carries the type and the stream.
        Intent share = ReportsTest.last(host.menu("action_share").sent()).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", share.getType());
        // Only the end of the stream URI is checked, so the file name must match while the part
        // before it may vary.
        assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("/" + image));
        byte[] jpeg = Files.readAllBytes(new File(AppHost.app().getCacheDir(), "graph/" + image).toPath());
        // A JPEG file starts with the bytes FF D8. Masking with 0xFF undoes Java's signed bytes,
        // so a jpeg[0] of -1 becomes 255 and the pair combines to 0xFFD8.
        assertEquals(0xFFD8, ((jpeg[0] & 0xFF) << 8) | (jpeg[1] & 0xFF));
    }

    /**
     * Stores a feeding for the hive and apiary made before the test.
     */
    private void feeding(String date, String food, String quantity) {
        Feeding f = new Feeding();
        f.setFeedingDate(date);
        f.setFoodType(food);
        f.setQuantity(quantity);
        f.setHiveId(hive);
        f.setApiaryId(apiary);
        db(d -> d.insertFeeding(f));
    }

    /**
     * Unlike feeding, this helper takes the hive id, so a test can add a weight to a second hive.
     */
    private void weight(String hiveId, String date, String kg) {
        WeightRecord w = new WeightRecord();
        w.setWeightDate(date);
        w.setQuantity(kg);
        w.setHiveId(hiveId);
        w.setApiaryId(apiary);
        db(d -> d.insertHiveWeight(w));
    }

    @Test
    public void feedingsGraphTotalsTheHiveFoodTypesOfThePeriod() throws Exception {
        // Three feedings are stored for this year, two of them sugar syrup, plus one for the year
        // before, which the first view leaves out.
        feeding(day(2, 3, false), "SugarSyrup", "2");
        feeding(day(9, 3, false), "SugarSyrup", "1.5");
        feeding(day(4, 4, false), "Fondant", "1");
        feeding(day(4, 4, true), "Honey", "4");
        AppHost host = AppHost.open(FeedingsGraphActivity.class, "hiveid", hive, "hiveno", "7");
        // One bar per food type of the period: Fondant 1 at x 0, and sugar syrup 2 + 1.5 = 3.5 at
        // x 1.
        assertEquals(Arrays.asList("Feedings: 0.0,1.0 1.0,3.5"), series(host, "feedings_graph"));
        // Tapping the second bar names the food type in words, followed by its total.
        assertEquals("Sugar syrup: 3.5", tap(host, "feedings_graph", 0, 1, "feedings_graph_info"));
        // Clicking the info text sets it back to the hive number.
        assertEquals("7", text(host.click("feedings_graph_info"), "feedings_graph_info"));
        // Spinner choice 1 shows only the year-before honey feeding, with its 4 at x 0.
        assertEquals(Arrays.asList("Feedings: 0.0,4.0"), series(Records.choose(host, "feedings_stats_spinner", 1), "feedings_graph"));
        printsAndShares(host, "feedingsgraph.jpg");
    }

    @Test
    public void hiveGraphFollowsTheBeeStrengthOfTheHiveHistory() throws Exception {
        // Fixed dates are used here, and the middle status has no bee strength.
        for (String[] state : new String[][]{{"10/03/2024", "60"}, {"12/05/2024", ""}, {"02/06/2024", "85"}}) {
            HiveStatus s = new HiveStatus();
            s.setHiveDate(state[0]);
            s.setBeeStrength(state[1]);
            s.setHiveId(hive);
            s.setApiaryId(apiary);
            db(d -> d.insertHiveHistory(s));
        }
        AppHost host = AppHost.open(HiveGraphActivity.class, "hiveid", hive, "hiveno", "7");
        // The blank strength gives no point, so the other two statuses take x 0 and x 1.
        assertEquals(Arrays.asList("Bee strength (%): 0.0,60.0 1.0,85.0"), series(host, "hive_graph"));
        // The tap text joins the hive number, the record's date and the strength with a percent
        // sign.
        assertEquals("7 - 02/06/2024: 85%", tap(host, "hive_graph", 0, 1, "hive_graph_info"));
        assertEquals("7", text(host.click("hive_graph_info"), "hive_graph_info"));
        printsAndShares(host, "hivegraph.jpg");
    }

    @Test
    public void inspectionsGraphDrawsTheFrameCountsOfEachInspection() throws Exception {
        // The first inspection has no egg frame count.
        for (String[] frames : new String[][]{{"01/04/2024", "8", "5", ""}, {"20/04/2024", "10", "7", "3"}}) {
            HiveInspection i = new HiveInspection();
            i.setInspectionDate(frames[0]);
            i.setFramesNo(frames[1]);
            i.setFramesBeesNo(frames[2]);
            i.setFramesBroodEggsNo(frames[3]);
            i.setHiveId(hive);
            i.setApiaryId(apiary);
            db(d -> d.insertHiveInspection(i));
        }
        AppHost host = AppHost.open(HiveInspectionsGraphActivity.class, "hiveid", hive, "hiveno", "7");
        // The three series share one x per inspection. The missing egg count drops only that
        // point, so the egg series holds x 1 alone.
        assertEquals(Arrays.asList("Frames: 0.0,8.0 1.0,10.0", "Frames with bees: 0.0,5.0 1.0,7.0", "Frames with eggs: 1.0,3.0"),
                series(host, "hive_inspections_graph"));
        // The x labels are the inspection dates, in order.
        assertEquals("01/04/2024|20/04/2024", labels(host, "hive_inspections_graph", 0, 1));
        printsAndShares(host, "hivegraph.jpg");
    }

    @Test
    public void weightsGraphMarksTheHiveFeedingsAndComponentsOrDrawsEachHive() throws Exception {
        // Two weights are stored for this year and one for the year before. A feeding falls
        // between the two, and a component is added on the later weight's day.
        weight(hive, day(10, 3, false), "40");
        weight(hive, day(20, 3, false), "42.5");
        weight(hive, day(20, 3, true), "30");
        feeding(day(15, 3, false), "Honey", "2");
        ActionRecord c = new ActionRecord();
        c.setActionDate(day(20, 3, false));
        c.setComponentNo("1");
        c.setHiveId(hive);
        c.setApiaryId(apiary);
        db(d -> d.insertHiveComponent(c));
        AppHost host = AppHost.open(HiveWeightsGraphActivity.class, "hiveid", hive, "hiveno", "7");
        // The x axis takes each date of a weight, feeding or component once: the 10th is 0, the
        // 15th is 1 and the 20th is 2. The weight line therefore skips x 1, and both markers are
        // drawn at y 40.
        assertEquals(Arrays.asList("Hive weight: 0.0,40.0 2.0,42.5", "Feeding: 1.0,40.0", "Hive component: 2.0,40.0"),
                series(host, "hiveweights_chart"));
        // The labels confirm that order of dates.
        assertEquals(day(10, 3, false) + "|" + day(15, 3, false) + "|" + day(20, 3, false), labels(host, "hiveweights_chart", 0, 1, 2));
        // Spinner choice 1 keeps only last year's weight of 30; the marker sets remain but are
        // empty.
        assertEquals(Arrays.asList("Hive weight: 0.0,30.0", "Feeding:", "Hive component:"), series(Records.choose(host, "hiveweights_spinner", 1), "hiveweights_chart"));
        printsAndShares(host, "weightsgraph.jpg");

        // without a hive, a line for each hive of the apiary
        weight(Records.hive("9"), day(20, 3, false), "35");
        // Opened without hive extras, the screen draws one line labelled "Hive" for each hive of
        // the apiary. Hive 9's weight on the 20th takes x 1, the same x as hive 7's weight that
        // day.
        host = AppHost.open(HiveWeightsGraphActivity.class);
        // Compared as sets because the assertion does not fix the order of the hive lines.
        assertEquals(new TreeSet<>(Arrays.asList("Hive: 0.0,40.0 1.0,42.5", "Hive: 1.0,35.0")), new TreeSet<>(series(host, "hiveweights_chart")));
    }

    @Test
    public void weightsGraphDrawsTheHiveWhenItsFirstWeightHasNoQuantity() throws Exception {
        // The first weight has an empty quantity.
        weight(hive, day(5, 3, false), "");
        weight(hive, day(10, 3, false), "40");
        feeding(day(15, 3, false), "Honey", "2");
        AppHost host = AppHost.open(HiveWeightsGraphActivity.class, "hiveid", hive, "hiveno", "7");
        // The blank weight gives no point and no x of its own: the 40 takes x 0, the feeding takes
        // x 1 at y 40, and the component set is empty.
        assertEquals(Arrays.asList("Hive weight: 0.0,40.0", "Feeding: 1.0,40.0", "Hive component:"), series(host, "hiveweights_chart"));
    }

    @Test
    public void varroaGraphDrawsALinePerInfestationOfTheHiveOrTheApiary() throws Exception {
        String other = Records.hive("9");
        // Three tests of hive 7 on two dates are stored, two of them on the same day with
        // different infestation kinds, plus one test of hive 9.
        for (String[] test : new String[][]{{hive, "01/05/2024", "PerDay", "4"}, {hive, "01/06/2024", "PerDay", "9"},
                {hive, "01/06/2024", "Total", "120"}, {other, "01/07/2024", "PerDay", "2"}}) {
            VarroaTest v = new VarroaTest();
            v.setHiveId(test[0]);
            v.setVarroaDate(test[1]);
            v.setInfestation(test[2]);
            v.setNumber(test[3]);
            v.setApiaryId(apiary);
            db(d -> d.insertVarroaMite(v));
        }
        AppHost host = Records.choose(AppHost.open(VarroaMitesGraphActivity.class, "hiveid", hive, "hiveno", "7"), "varroa_mites_spinner", 2);
        // Each infestation kind gets its own line over a shared date axis. The per-day counts 4
        // and 9 sit at x 0 and x 1, and the total of 120 at x 1, the same day as the 9.
        assertEquals(new TreeSet<>(Arrays.asList("Natural drop per day: 0.0,4.0 1.0,9.0", "Total count: 1.0,120.0")),
                new TreeSet<>(series(host, "varroa_mites_graph")));
        assertEquals("01/05/2024|01/06/2024", labels(host, "varroa_mites_graph", 0, 1));
        printsAndShares(host, "varroamites.jpg");
        // Opened without hive extras, the graph covers the whole apiary, so hive 9's test joins
        // the per-day line.
        host = Records.choose(AppHost.open(VarroaMitesGraphActivity.class), "varroa_mites_spinner", 2);
        // contains is used because other series are drawn as well; hive 9's count of 2 lands at x
        // 3.
        assertTrue(series(host, "varroa_mites_graph").contains("Natural drop per day: 0.0,4.0 1.0,9.0 3.0,2.0"));
    }

    @Test
    public void beehivesGraphFollowsTheColonyCountOfTheCensus() throws Exception {
        // The census stores colony counts for two dates this year and one the year before.
        for (String[] census : new String[][]{{day(1, 2, false), "12"}, {day(1, 6, false), "15"}, {day(1, 6, true), "9"}}) {
            HiveCensus c = new HiveCensus();
            c.setBeehiveDate(census[0]);
            c.setFinalNo(census[1]);
            c.setApiaryId(apiary);
            db(d -> d.insertBeehive(c));
        }
        AppHost host = AppHost.open(BeehivesGraphActivity.class);
        // The first view plots this year's counts in date order.
        assertEquals(Arrays.asList("Number of beehives: 0.0,12.0 1.0,15.0"), series(host, "beehives_graph"));
        assertEquals(day(1, 2, false) + "|" + day(1, 6, false), labels(host, "beehives_graph", 0, 1));
        // Spinner choice 2 also brings in last year's 9, which comes first and moves this year's
        // counts to x 1 and x 2.
        assertEquals(Arrays.asList("Number of beehives: 0.0,9.0 1.0,12.0 2.0,15.0"), series(Records.choose(host, "beehives_spinner", 2), "beehives_graph"));
        printsAndShares(host, "beehivesgraph.jpg");
    }

    @Test
    public void financialsGraphBarsIncomeAndExpenseWithTheProfit() throws Exception {
        // The first expense has no amount, and the last income is from the year before.
        for (String[] entry : new String[][]{{day(1, 1, false), "Expense", "", "Unpriced"}, {day(1, 2, false), "Expense", "30", "Syrup"},
                {day(1, 7, false), "Income", "120.5", "Honey sale"},
                {day(1, 7, true), "Income", "80", "Wax"}}) {
            FinancialEntry f = new FinancialEntry();
            f.setFinancialDate(entry[0]);
            f.setType(entry[1]);
            f.setAmount(entry[2]);
            f.setDescription(entry[3]);
            f.setApiaryId(apiary);
            db(d -> d.insertFinancial(f));
        }
        AppHost host = AppHost.open(FinancialsGraphActivity.class);
        // Income and expense are separate bar sets. This year's income of 120.5 sits at x 1, and
        // the expense of 30 at x 0; the blank amount adds nothing to it.
        assertEquals(Arrays.asList("Income: 1.0,120.5", "Expense: 0.0,30.0"), series(host, "financials_graph"));
        // The summary lists income, expense and profit, with 120.5 − 30 = 90.5. The screen text is
        // passed as the message so that a failure shows it.
        assertTrue(host.screenText(), host.screenText().contains("120.5\n30\n90.5"));
        // Tapping the income bar shows its date and description, joined by a colon and two spaces.
        assertEquals(day(1, 7, false) + ":  Honey sale", tap(host, "financials_graph", 0, 0, "financials_graph_info"));
        // Clicking the info text clears it.
        assertEquals("", text(host.click("financials_graph_info"), "financials_graph_info"));
        // Spinner choice 1 shows only last year's income of 80.
        assertEquals(Arrays.asList("Income: 0.0,80.0"), series(Records.choose(host, "financials_spinner", 1), "financials_graph"));
        printsAndShares(host, "financialgraph.jpg");
    }

    @Test
    public void foragesGraphDrawsEachFloweringSeasonOverTheMonths() throws Exception {
        // Lime flowers within one year. Heather starts in November and ends in February, with no
        // end-month part.
        for (String[] forage : new String[][]{{"Lime", "06", "1", "07", "3"}, {"Heather", "11", "2", "02", ""}}) {
            ForageSite f = new ForageSite();
            f.setName(forage[0]);
            f.setStartMonth(forage[1]);
            f.setStartMonthPart(forage[2]);
            f.setEndMonth(forage[3]);
            f.setEndMonthPart(forage[4]);
            f.setApiaryId(apiary);
            db(d -> d.insertForage(f));
        }
        AppHost host = AppHost.open(ForagesGraphActivity.class);
        // Each forage is a horizontal line at its own y, Lime at 0 and Heather at 1, with x in
        // months. Part 1 adds nothing to the month, a start in part 2 of month 11 gives 11.33, and
        // an end in part 3 of month 7 gives 7.66. Heather wraps the year, so it is drawn as a
        // labelled piece from 1 to 2 and an unlabelled piece from 11.33 to 12.
        assertEquals(Arrays.asList("Lime: 6.0,0.0 7.66,0.0", "Heather: 1.0,1.0 2.0,1.0", ": 11.33,1.0 12.0,1.0"), series(host, "forages_graph"));
        // The x values are month numbers, labelled with short month names.
        assertEquals("Jan|Jun|Dec", labels(host, "forages_graph", 1, 6, 12));
        printsAndShares(host, "foragesgraph.jpg");
    }

    @Test
    public void hivesGraphBarsTheHiveQualitiesInTheChosenOrder() throws Exception {
        // Three hives with different numbers are stored, with strengths 60, 85 and 0.
        for (String[] h : new String[][]{{"2", "01/02/2024", "60"}, {"3", "01/03/2024", "85"}, {"5", "01/04/2024", "0"}}) {
            HiveRecord r = new HiveRecord();
            r.setHiveNo(h[0]);
            r.setHiveDate(h[1]);
            r.setBeeStrength(h[2]);
            r.setApiaryId(apiary);
            db(d -> d.insertHive(r));
        }
        AppHost host = AppHost.open(HivesGraphActivity.class);
        // Only hives 3 and 2 are charted, highest quality first in the first view.
        assertEquals(Arrays.asList("Hive quality (%): 0.0,85.0 1.0,60.0"), series(host, "hives_graph"));
        assertEquals("3|2", labels(host, "hives_graph", 0, 1));
        // The summary reads "Date" here and "Bee strength" after the sort menu's choice 2, with a
        // count of 2 both times.
        assertTrue(host.screenText().contains("Date\nHives: 2"));
        // Tapping x 1 reports hive 2 and its 60 percent.
        assertEquals("2: 60%", tap(host, "hives_graph", 0, 1, "hives_graph_info"));
        // Choice 1 of the sort button puts the bars in ascending order, 60 then 85.
        assertEquals(Arrays.asList("Hive quality (%): 0.0,60.0 1.0,85.0"), series(Records.pick(host.click("hives_graph_sort"), 1), "hives_graph"));
        assertEquals("2|3", labels(host, "hives_graph", 0, 1));
        // Choice 2 of the sort menu puts hive 3 first again.
        assertTrue(Records.pick(host.menu("action_sort"), 2).screenText().contains("Bee strength\nHives: 2"));
        assertEquals("3|2", labels(host, "hives_graph", 0, 1));
        printsAndShares(host, "hivesgraph.jpg");
    }

    @Test
    public void statsCountTheApiaryInspectionsPerMonth() throws Exception {
        // Two inspections are stored for January and one for March this year, plus one for March
        // of the year before.
        for (String date : new String[]{day(3, 1, false), day(20, 1, false), day(5, 3, false), day(5, 3, true)}) {
            HiveInspection i = new HiveInspection();
            i.setInspectionDate(date);
            i.setHiveId(hive);
            i.setApiaryId(apiary);
            db(d -> d.insertHiveInspection(i));
        }
        AppHost host = AppHost.open(StatsActivity.class);
        // Only months with inspections get a bar, indexed from 0: January's 2 at x 0 and March's 1
        // at x 1.
        assertEquals(Arrays.asList("Inspections: 0.0,2.0 1.0,1.0"), series(host, "stats_graph"));
        // The tap text gives the full month name and its count.
        assertEquals("January: 2 inspections", tap(host, "stats_graph", 0, 0, "stats_info"));
        // Clicking the info text restores its heading.
        assertEquals("Inspections per month", text(host.click("stats_info"), "stats_info"));
        // Spinner choice 1 counts the year before, which has one March inspection.
        assertEquals(Arrays.asList("Inspections: 0.0,1.0"), series(Records.choose(host, "stats_spinner", 1), "stats_graph"));
        printsAndShares(host, "stats.jpg");
    }
}
