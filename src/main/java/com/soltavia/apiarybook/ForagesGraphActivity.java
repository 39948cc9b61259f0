/*
 * Draws the flowering periods of the current apiary's forage sites as a month timeline on a line
 * chart, and lets that chart be printed or shared as an image. onCreate sets up the chart and then
 * calls loadChartData, which reads the sites through loadForages and turns each site into one or
 * two horizontal segments built by createDataSet, one row per site. The chart field is shared by
 * the plotting, print and share paths. printChart and shareChart both take the chart's bitmap as
 * currently drawn, and shareChart first writes it to the cache through saveBitmapToFile.
 */
package com.soltavia.apiarybook;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.print.PrintHelper;

import com.soltavia.apiarybook.database.ApiaryDatabase;
import com.soltavia.apiarybook.model2.ForageSite;
import com.soltavia.apiarybook.util.AppPreferences;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.ColorTemplate;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ForagesGraphActivity extends AppCompatActivity {

    private LineChart chart;
    private AppPreferences apiaryHelper = null;

    // colors cycled over the forage data sets
    private final int[] colors = new int[]{
            ColorTemplate.MATERIAL_COLORS[0],
            ColorTemplate.MATERIAL_COLORS[1],
            ColorTemplate.VORDIPLOM_COLORS[3],
            ColorTemplate.MATERIAL_COLORS[3],
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forages_graph);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        apiaryHelper = new AppPreferences(this);
        chart = findViewById(R.id.forages_graph);

        // This text is shown while the chart has no data, which is the state loadChartData sets
        // when the apiary has no forage sites.
        chart.setNoDataText(getString(R.string.forage_graph_no_data));
        chart.setNoDataTextColor(ContextCompat.getColor(this, R.color.brown));

        // An empty description text keeps the chart from drawing its default description label.
        Description desc = new Description();
        desc.setText("");
        desc.setTextSize(16f);
        chart.setDescription(desc);

        chart.getLegend().setTextSize(16f);

        // Data is loaded once per creation of the activity, so the chart reflects the database
        // only as it was at that point.
        loadChartData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.forages_graph, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_print) {
            printChart();
            return true;
        }

        if (id == R.id.action_share) {
            shareChart();
            return true;
        }

        // Respond to the action bar's Up/Home button
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Every site gets its own row on the y axis and its own color, with x running over months 1 to
     * 12 plus fractional parts of a month.
     */
    private void loadChartData() {
        try {
            // Any exception from loading or parsing lands in the outer catch, which logs it and
            // shows the error toast instead of a partial chart.
            List<ForageSite> forages = loadForages();
            // handle empty list
            if (forages.size() == 0) {
                // post empty data so as to get default message
                chart.setData(null);
                chart.invalidate();
                Toast.makeText(this, getString(R.string.forage_graph_no_data), Toast.LENGTH_LONG).show();
                return;
            }
            // Holds one data set per unsplit site, or two per site that spans New Year.
            ArrayList<ILineDataSet> dataSets = new ArrayList<>();
            // get month titles for x axis labels
            final List<String> monthTitles = Arrays.asList(
                    getResources().getStringArray(R.array.month_titles));
            // exploit ordinal values to store and retrieve part of month value
            List<String> validMonthPartValues = Arrays.asList(
                    getResources().getStringArray(R.array.month_part_values));
            List<String> monthPartGraphValues = Arrays.asList(
                    getResources().getStringArray(R.array.month_part_graph_values));
            // Row of the current site: the first site is on row 0, the second on row 1, and so on;
            // the row also selects its color in createDataSet.
            int appYAxisValueOffset = 0;
            // plot forages
            for (ForageSite forageSite : forages) {
                // Months are stored as strings and parsed as numbers, so a non-numeric month
                // throws and aborts the whole chart through the outer catch.
                float floweringFromSeasonMonth = Float.parseFloat(forageSite.getStartMonth());
                float floweringToSeasonMonth = Float.parseFloat(forageSite.getEndMonth());
                float fromMonthPartOffset = 0f;
                // The two part arrays are parallel: the position of the site's part in
                // month_part_values picks the string at the same position in
                // month_part_graph_values, which is added to the whole month; a part not found
                // gives -1 and an offset of 0.
                int floweringFromSeasonMonthPart = validMonthPartValues.indexOf(forageSite.getStartMonthPart());
                if (floweringFromSeasonMonthPart != -1) {
                    fromMonthPartOffset = Float.parseFloat(
                            monthPartGraphValues.get(floweringFromSeasonMonthPart));
                }
                float toMonthPartOffset = 0f;
                int floweringToSeasonMonthPart = validMonthPartValues.indexOf(forageSite.getEndMonthPart());
                if (floweringToSeasonMonthPart != -1) {
                    toMonthPartOffset = Float.parseFloat(
                            monthPartGraphValues.get(floweringToSeasonMonthPart));
                }
                // split forage if it spans New Year (compared on whole months)
                if (floweringFromSeasonMonth > floweringToSeasonMonth) {
                    // from month 1 to the end month
                    dataSets.add(createDataSet(1f, floweringToSeasonMonth + toMonthPartOffset,
                            appYAxisValueOffset, forageSite.getName()));
                    // For a start month of 11 and an end month of 2, the sets run from 1 to 2 plus
                    // the end offset and from 11 plus the start offset to 12, both on one row;
                    // only the first carries the name, so the legend lists the site once.
                    dataSets.add(createDataSet(floweringFromSeasonMonth + fromMonthPartOffset, 12f,
                            appYAxisValueOffset, ""));
                } else {
                    // Equal whole months are not split even if the start part is later than the
                    // end part, so such a segment runs backwards within the month.
                    dataSets.add(createDataSet(floweringFromSeasonMonth + fromMonthPartOffset,
                            floweringToSeasonMonth + toMonthPartOffset,
                            appYAxisValueOffset, forageSite.getName()));
                }
                // The row counter advances once per site, so both halves of a split site share a
                // row.
                appYAxisValueOffset += 1;
            }
            // create data object
            LineData data = new LineData(dataSets);

            // retrieve month name for x axis value
            ValueFormatter xValueFormatter = new ValueFormatter() {
                @Override
                public String getFormattedValue(float value) {
                    String monthName;
                    // An x value of 1 maps to the first month title and 12 to the twelfth, each
                    // cut to three characters; a value outside the list, or a title shorter than
                    // three characters, throws and gives an empty label.
                    try {
                        // substring month name to 3 chars
                        monthName = monthTitles.get((int) value - 1).substring(0, 3);
                    } catch (Exception ex) {
                        Log.e("ForagesGraphActivity", ex.toString());
                        monthName = "";
                    }
                    return monthName;
                }
            };
            // The y values are only row indexes, so labels on both y axes are turned off.
            chart.getAxisRight().setDrawLabels(false);
            chart.getAxisLeft().setDrawLabels(false);
            // format x axis
            XAxis xAxis = chart.getXAxis();
            // Granularity 1 keeps the x labels on whole months, which is what the month formatter
            // expects.
            xAxis.setGranularity(1f);
            xAxis.setValueFormatter(xValueFormatter);
            // Word wrap lets a long list of site names continue on further legend lines.
            chart.getLegend().setWordWrapEnabled(true);
            // set data
            chart.setData(data);
            chart.invalidate();
        } catch (Exception ex) {
            Log.e("ForagesGraphActivity", ex.toString());
            Toast.makeText(this, getString(R.string.dialog_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds a two-point line at height yAxisIndex from fromX to toX; a 10-wide line with no
     * circles or values makes it look like a bar.
     */
    private LineDataSet createDataSet(float fromX, float toX,
                                      float yAxisIndex, String name) {
        ArrayList<Entry> values = new ArrayList<>();
        values.add(new Entry(fromX, yAxisIndex));
        values.add(new Entry(toX, yAxisIndex));

        LineDataSet dataSet = new LineDataSet(values, name);
        // limit colors to what we have
        int edgeOfColors = (int)yAxisIndex % colors.length;
        dataSet.setColor(colors[edgeOfColors]);
        dataSet.setDrawCircles(false);
        dataSet.setDrawValues(false);
        dataSet.setLineWidth(10.0f);
        // hide legend entry for the unnamed part of a split forage
        if (name.isEmpty()) {
            // A site whose own name is empty also loses its legend entry this way.
            dataSet.setLabel("");
            dataSet.setForm(Legend.LegendForm.NONE);
        }

        return dataSet;
    }

    /**
     * Prints the chart as currently drawn, scaled to fit the page; if the system lacks print
     * support, only a message is shown.
     */
    private void printChart() {
        if (PrintHelper.systemSupportsPrint()) {
            Bitmap chartBitmap = chart.getChartBitmap();
            PrintHelper printHelper = new PrintHelper(this);
            printHelper.setScaleMode(PrintHelper.SCALE_MODE_FIT);
            printHelper.printBitmap(getString(R.string.title_activity_forage), chartBitmap);
        } else {
            Toast.makeText(this, getString(R.string.print_kitkat), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reads the forage sites of the apiary stored as current in the preferences; the database is
     * opened for this single query and closed before returning.
     */
    private List<ForageSite> loadForages() {
        String apiaryId = apiaryHelper.getCurrentApiaryId();
        ApiaryDatabase database = new ApiaryDatabase(this);
        database.openDatabase();
        List<ForageSite> forages = database.listForages(apiaryId,
                null, null, "ASC");
        database.close();
        return forages;
    }

    // Save bitmap to cache and return file.
    private File saveBitmapToFile(Bitmap bitmap) {
        File imageDir = new File(getCacheDir(), "graph");
        if (!imageDir.exists()) {
            // A directory that can't be created gives null, which shareChart reports with the
            // error toast.
            if (!imageDir.mkdirs()) {
                // directory is not created
                Log.d("ForagesGraphActivity", "failed to create directory");
                return null;
            }
        }
        // Every share writes the same file name, so each new image replaces the previous one.
        String pathName = imageDir.getPath() + File.separator + "foragesgraph.jpg";
        File imageFile = new File(pathName);
        try (FileOutputStream fos = new FileOutputStream(imageFile)) {
            // The bitmap is written as JPEG at quality 100; any write failure returns null rather
            // than a partial file.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
        } catch (Exception ex) {
            return null;
        }
        return imageFile;
    }

    /**
     * Sends the saved image through a chooser as image/jpeg; the FileProvider content URI plus the
     * read grant flag let the chosen app open a file inside this app's cache.
     */
    private void shareChart() {
        File imageFile = saveBitmapToFile(chart.getChartBitmap());
        if (imageFile != null) {
            Uri imageUri = FileProvider.getUriForFile(this,
                    "com.soltavia.apiarybook.fileprovider", imageFile);
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setDataAndType(imageUri, "image/jpeg");
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
            startActivity(Intent.createChooser(shareIntent, getText(R.string.share_to)));
        } else {
            Toast.makeText(this, getString(R.string.dialog_error), Toast.LENGTH_LONG).show();
        }
    }

}
