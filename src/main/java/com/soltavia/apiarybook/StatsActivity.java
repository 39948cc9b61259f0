/*
 * Draws a bar chart of hive inspections per month for the current apiary, filtered by a spinner
 * choice of period, and lets the user print or share the chart image. Each spinner selection calls
 * refreshChart, which maps the filter value to a date range, queries the database for month and
 * count pairs, and turns pair i into a bar at x = i with its month key kept in a parallel list.
 * Tapping a bar looks the pair up by its x position and shows the month title and count in the
 * info text; tapping the text or clearing the selection restores the default caption. Sharing
 * writes the chart to a JPEG in the cache and sends it through a FileProvider URI.
 */
package com.soltavia.apiarybook;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.print.PrintHelper;

import com.soltavia.apiarybook.database.ApiaryDatabase;
import com.soltavia.apiarybook.model2.StringPair;
import com.soltavia.apiarybook.util.AppPreferences;
import com.soltavia.apiarybook.util.DateUtils2;
import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StatsActivity extends AppCompatActivity implements OnChartValueSelectedListener {
    private BarChart chart;
    private Spinner filterSpinner;
    /**
     * Month keys in bar order, read back by the x axis formatter; index i names the bar at x = i.
     */
    private ArrayList<String> inspectionLabels;
    private TextView infoText;
    /**
     * The pairs last loaded, in bar order: first is a month key, second the inspection count as
     * text.
     */
    private List<StringPair> inspections;
    /**
     * Filter values are indexed by spinner position; monthTitles and monthValues are parallel
     * arrays mapping a month key to its display title.
     */
    private String[] filterValues;
    private String[] monthTitles;
    private String[] monthValues;
    private AppPreferences appPreferences = null;

    private void onInfoClicked(View view) {
        // Removes any bar highlight; the default caption is only restored once a chart has been
        // built and the label list exists.
        this.chart.highlightValues(null);
        if (this.inspectionLabels != null) {
            this.infoText.setText(getString(R.string.stats_inspections));
        }
    }

    private void printChart() {
        // Without system print support the user gets a message and nothing is printed.
        if (!PrintHelper.systemSupportsPrint()) {
            Toast.makeText(this, getString(R.string.print_kitkat), Toast.LENGTH_LONG).show();
            return;
        }
        Bitmap chartBitmap = this.chart.getChartBitmap();
        PrintHelper printHelper = new PrintHelper(this);
        printHelper.setScaleMode(1);
        printHelper.printBitmap(getString(R.string.title_activity_stats), chartBitmap);
    }

    private List<StringPair> loadInspections() {
        String currentApiaryId = this.appPreferences.getCurrentApiaryId();
        // The spinner position indexes the filter value array, so the spinner entries and this
        // array must list the filters in the same order.
        String filter = this.filterValues[this.filterSpinner.getSelectedItemPosition()];
        String startDate = null;
        String endDate;
        // Current and previous year give bounded date ranges; Lifetime and any unrecognised filter
        // pass null for both dates.
        switch (filter) {
            case "CurrentYear":
                startDate = DateUtils2.getFirstDayOfYear();
                endDate = DateUtils2.getLastDayOfYear();
                break;
            case "PreviousYear":
                startDate = DateUtils2.getFirstDayOfPreviousYear();
                endDate = DateUtils2.getLastDayOfPreviousYear();
                break;
            case "Lifetime":
            default:
                endDate = null;
                break;
        }
        ApiaryDatabase apiaryDatabase = new ApiaryDatabase(this);
        // The database is opened for this single query and closed before the result is returned.
        apiaryDatabase.openDatabase();
        List<StringPair> listInspectionSummary = apiaryDatabase.listInspectionsPerMonth(currentApiaryId, startDate, endDate);
        apiaryDatabase.close();
        return listInspectionSummary;
    }

    private File saveChartImage(Bitmap bitmap) {
        // One cache subdirectory and one fixed file name are reused, so each share overwrites the
        // previous image.
        File file = new File(getCacheDir(), "graph");
        // Returns null when the directory is missing and cannot be created; shareChart turns null
        // into an error message.
        if (!file.exists() && !file.mkdirs()) {
            Log.d("StatsActivity", "failed to create directory");
            return null;
        }
        File file2 = new File(file.getPath() + File.separator + "stats.jpg");
        try (FileOutputStream fileOutputStream = new FileOutputStream(file2)) {
            // Quality 100 is the highest JPEG quality; any exception while writing also yields
            // null.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
            fileOutputStream.flush();
            fileOutputStream.close();
            return file2;
        } catch (Exception e) {
            return null;
        }
    }

    private void shareChart() {
        File saveChartImage = saveChartImage(this.chart.getChartBitmap());
        if (saveChartImage != null) {
            // The authority string must match a FileProvider declared for the app, otherwise
            // getUriForFile throws.
            Uri uri = FileProvider.getUriForFile(this, "com.soltavia.apiarybook.fileprovider", saveChartImage);
            Intent intent = new Intent();
            intent.setAction("android.intent.action.SEND");
            intent.setDataAndType(uri, "image/jpeg");
            // Grants the receiving app read access to the content URI, which it could not open
            // otherwise.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra("android.intent.extra.STREAM", uri);
            startActivity(Intent.createChooser(intent, getText(R.string.share_to)));
            return;
        }
        Toast.makeText(this, getString(R.string.dialog_error), Toast.LENGTH_LONG).show();
    }

    private void refreshChart() {
        try {
            // Clears the old selection first so no highlight refers to a bar from the previous
            // data.
            this.chart.highlightValues(null);
            List<StringPair> loadInspections = loadInspections();
            this.inspections = loadInspections;
            if (loadInspections.size() != 0) {
                List<BarEntry> entries = new ArrayList<>();
                this.inspectionLabels = new ArrayList<>();
                int i = 0;
                for (StringPair stringPair : this.inspections) {
                    // Bars are numbered from 0 in query order, and the count text must parse as a
                    // float or the catch below shows the error toast; a first pair with count "3"
                    // and a second with "5" become bars at x 0 and 1 with heights 3 and 5.
                    entries.add(new BarEntry(i, Float.parseFloat(stringPair.getSecond())));
                    this.inspectionLabels.add(stringPair.getFirst());
                    i++;
                }
                String string = getString(R.string.stats_inspections);
                this.infoText.setText(string);
                BarDataSet dataSet = new BarDataSet(entries, getString(R.string.action_hive_inspections));
                dataSet.setColor(ContextCompat.getColor(this, R.color.brown));
                ArrayList dataSets = new ArrayList();
                dataSets.add(dataSet);
                BarData barData = new BarData(dataSets);
                // Shows the month label of each bar on the x axis.
                ValueFormatter labelFormatter = new ValueFormatter() {
                    @Override
                    public String getFormattedValue(float f) {
                        try {
                            // The axis value is cast to an index into the label list; a position
                            // outside it makes get throw and that label is drawn empty.
                            return (String) StatsActivity.this.inspectionLabels.get((int) f);
                        } catch (Exception e) {
                            Log.e("StatsActivity", e.toString());
                            return "";
                        }
                    }
                };
                XAxis xAxis = this.chart.getXAxis();
                // Granularity 1 keeps axis labels on whole positions, so each label index maps to
                // exactly one bar.
                xAxis.setGranularity(1.0f);
                xAxis.setValueFormatter(labelFormatter);
                this.chart.setData(barData);
                this.chart.animateY(3000, Easing.EaseInOutQuad);
            } else {
                // With no rows the chart is cleared and redrawn, so it shows the no-data text set
                // in onCreate.
                this.chart.setData(null);
                this.chart.invalidate();
                this.infoText.setText("");
                Toast.makeText(this, getString(R.string.beehives_graph_no_data), Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            Log.e("StatsActivity", e.toString());
            Toast.makeText(this, getString(R.string.dialog_error), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onValueSelected(Entry entry, Highlight highlight) {
        // The bar's x value is its index in inspections, as assigned in refreshChart; the month
        // key is then found in monthValues and the title at the same index is shown with the
        // count.
        StringPair stringPair = this.inspections.get((int) entry.getX());
        String first = stringPair.getFirst();
        int indexOf = Arrays.asList(this.monthValues).indexOf(first);
        String second = stringPair.getSecond();
        TextView textView = this.infoText;
        textView.setText(this.monthTitles[indexOf] + ": " + second + " " + getString(R.string.hive_inspections_no));
    }

    @Override
    public void onNothingSelected() {
        this.infoText.setText(getString(R.string.stats_inspections));
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_stats);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.appPreferences = new AppPreferences(this);
        this.filterValues = getResources().getStringArray(R.array.graph_filter_values);
        this.monthTitles = getResources().getStringArray(R.array.month_titles);
        this.monthValues = getResources().getStringArray(R.array.month_values);
        TextView textView = (TextView) findViewById(R.id.stats_info);
        this.infoText = textView;
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StatsActivity.this.onInfoClicked(view);
            }
        });
        BarChart barChart = (BarChart) findViewById(R.id.stats_graph);
        this.chart = barChart;
        // The activity itself receives bar selections through onValueSelected and
        // onNothingSelected.
        barChart.setOnChartValueSelectedListener(this);
        this.chart.setNoDataText(getString(R.string.beehives_graph_no_data));
        this.chart.setNoDataTextColor(ContextCompat.getColor(this, R.color.brown));
        Description description = new Description();
        description.setText("");
        description.setTextSize(16.0f);
        this.chart.setDescription(description);
        this.chart.getLegend().setTextSize(16.0f);
        Spinner spinner = (Spinner) findViewById(R.id.stats_spinner);
        this.filterSpinner = spinner;
        // The spinner reports its initial selection once laid out, which triggers the first chart
        // load; this listener is the only caller of refreshChart.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long j) {
                StatsActivity.this.refreshChart();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.stats, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == R.id.action_print) {
            printChart();
            return true;
        } else if (itemId == R.id.action_share) {
            shareChart();
            return true;
        } else if (itemId != 16908332) {
            return super.onOptionsItemSelected(menuItem);
        } else {
            finish();
            return true;
        }
    }
}
