/*
 * Shows one hive's feeding totals per food type as a bar chart for a period picked in a spinner,
 * and lets the user print the chart or share it as an image. Each spinner selection calls
 * refreshChart, which gets totals from loadFeedings, turns each food value into its display title
 * and builds one bar per row at x positions 0, 1, 2 and so on. The chartLabels list is shared by
 * refreshChart, the x-axis formatter and onValueSelected, so a bar's x value is always read back
 * as an index into it. The hive id and number come from the launch intent and are kept across
 * recreation through the saved state.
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
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FeedingsGraphActivity extends AppCompatActivity
        implements OnChartValueSelectedListener{

    private BarChart feedingsChart;
    private TextView infoText;
    /**
     * Display titles in bar order; index i is the label of the bar at x = i. Rebuilt on every
     * non-empty refresh.
     */
    private ArrayList<String> chartLabels;
    /**
     * Gives the current apiary id used to scope the feeding query.
     */
    private AppPreferences preferences = null;
    private Spinner statsSpinner;
    /**
     * Filter keys, one for each spinner position; loadFeedings reads the key at the selected
     * position.
     */
    private String[] filterValues;
    /**
     * Parallel to foodTypeValues: the title at index i belongs to the stored food value at index
     * i.
     */
    private String[] foodTypeTitles;
    private String[] foodTypeValues;

    /**
     * Hive filter passed to the totals query.
     */
    private String hiveId;
    /**
     * Shown in infoText when no bar is selected.
     */
    private String hiveNo;

    /**
     * Clears any bar highlight and puts back the hive number, the text refreshChart shows after a
     * successful load.
     */
    private void onInfoClick(View view) {
        feedingsChart.highlightValues(null);
        infoText.setText(hiveNo);
    }

    private void printChart() {

        // On systems without print support, only a toast is shown.
        if (PrintHelper.systemSupportsPrint()){
            Bitmap bitmap = feedingsChart.getChartBitmap();
            PrintHelper printHelper = new PrintHelper(this);
            // Fit mode scales the chart bitmap to the page and keeps its proportions.
            printHelper.setScaleMode(PrintHelper.SCALE_MODE_FIT);
            printHelper.printBitmap(getString(R.string.title_activity_feedings), bitmap);
        }
        else{
            Toast.makeText(this, getString(R.string.print_kitkat), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Turns the selected spinner filter into a date range, then queries per-food-type totals for
     * the current apiary and hive. The database is opened and closed inside this call.
     * refreshChart reads each pair as (food value, total as decimal text).
     */
    private List<StringPair> loadFeedings(){

        List<StringPair> summary = null;
        String apiaryId = preferences.getCurrentApiaryId();
        String currentValue = filterValues[statsSpinner.getSelectedItemPosition()];
        String fromDate = null;
        String toDate = null;

        // Only "PreviousYear" and "CurrentYear" set bounds. Any other filter key leaves both dates
        // null.
        switch (currentValue){
            case "PreviousYear":
                fromDate = DateUtils2.getFirstDayOfPreviousYear();
                toDate = DateUtils2.getLastDayOfPreviousYear();
                break;

            case "CurrentYear":
                fromDate = DateUtils2.getFirstDayOfYear();
                toDate = DateUtils2.getLastDayOfYear();
                break;
        }

        ApiaryDatabase apiaryDataSource = new ApiaryDatabase(this);
        apiaryDataSource.openDatabase();
        summary = apiaryDataSource.listFeedingTotals(apiaryId, hiveId, fromDate, toDate);
        apiaryDataSource.close();

        return summary;
    }


    /**
     * Writes the bitmap as a quality-100 JPEG to graph/feedingsgraph.jpg under the app cache
     * directory, so each share overwrites the previous image. Returns null if the folder can't be
     * made, the bitmap is null or the write throws. shareChart treats null as an error.
     */
    private File saveChartImage(Bitmap chartBitmap) {

        File dir = new File(getCacheDir(), "graph");

        if (!dir.exists()){
            boolean wasSuccessful = dir.mkdirs();
            if (!wasSuccessful) {
                Log.d("FeedingsGraphActivity", "failed to create directory");
                return null;
            }
        }

        String fileName = "feedingsgraph.jpg";
        String path = dir.getPath() + File.separator + fileName;

        File file = new File(path);

        // The stream is opened before the null check, so the file is created even when the method
        // returns null.
        try (FileOutputStream fOut = new FileOutputStream(file)) {
            Bitmap bitmap = chartBitmap;

            if (bitmap == null){
                return null;
            }

            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
            fOut.flush();
            fOut.close();

        }
        catch (Exception ex){
            return null;
        }

        return file;
    }
    
    /**
     * Saves the chart image and offers it to other apps through the system chooser. A null file
     * stops here with the error toast.
     */
    private void shareChart() {
        Bitmap chartBitmap = feedingsChart.getChartBitmap();

        File chart = saveChartImage(chartBitmap);

        if (chart == null) {
            Toast.makeText(this, getString(R.string.dialog_error), Toast.LENGTH_LONG).show();
            return;
        }

        // The authority must match a FileProvider declared for the app, otherwise getUriForFile
        // throws.
        Uri uri = FileProvider.getUriForFile(this,
                "com.soltavia.apiarybook.fileprovider", chart);

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setDataAndType(uri, "image/jpeg");
        // Lets the receiving app read the content URI without storage permission of its own.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);

        startActivity(Intent.createChooser(shareIntent, getText(R.string.share_to)));
    }

    /**
     * Reloads totals for the current filter and rebuilds the chart. Any exception along the way,
     * such as a total that isn't a number, an unknown food value or a null list, lands in the
     * catch below, which logs it and shows the error toast.
     */
    private void refreshChart() {
        try{
            // Clears the old highlight first so a selected x index isn't carried over to a new,
            // possibly shorter, label list.
            feedingsChart.highlightValues(null);
            List<StringPair> feedings = loadFeedings();

            // With no rows the chart data is removed, so the chart shows its no-data text.
            if (feedings.size() == 0){
                feedingsChart.setData(null);
                feedingsChart.invalidate();
                infoText.setText("");
                Toast.makeText(this, getString(R.string.beehives_graph_no_data), Toast.LENGTH_LONG).show();
            }
            else {
                List<BarEntry> entries = new ArrayList<>();
                chartLabels = new ArrayList<>();

                int i = 0;

                List<String> valuesList = Arrays.asList(foodTypeValues);

                // Example: rows ("a", "2.5") and ("b", "4") give bars (0, 2.5) and (1, 4.0) and
                // labels [title of a, title of b].
                for (StringPair stringPair : feedings) {
                    entries.add(new BarEntry(i, Float.parseFloat(stringPair.getSecond())));
                    String foodValue = stringPair.getFirst();
                    // A food value missing from foodTypeValues gives index -1, which throws and is
                    // caught by the outer handler.
                    String foodTitle = foodTypeTitles[valuesList.indexOf(foodValue)];
                    chartLabels.add(foodTitle);
                    i = i + 1;
                }

                infoText.setText(hiveNo);

                BarDataSet dataSet = new BarDataSet(entries, getString(R.string.feedings_title));
                dataSet.setColor(ContextCompat.getColor(this, R.color.brown));

                ArrayList<IBarDataSet> dataSets = new ArrayList<>();
                dataSets.add(dataSet);

                BarData data = new BarData(dataSets);

                // x-axis labels are the food type titles
                ValueFormatter xAxisFormatter = new ValueFormatter() {
                    @Override
                    public String getFormattedValue(float value) {

                        String label = "";

                        try{
                            int intValue = (int)value;
                            label = chartLabels.get(intValue);
                        }
                        catch(Exception ex){
                            Log.e("FeedingsGraphActivity", ex.toString());
                        }

                        return label;
                    }
                };

                // Granularity 1 keeps axis labels on whole x values, so each bar gets exactly one
                // title.
                XAxis xAxis = feedingsChart.getXAxis();
                xAxis.setGranularity(1f); // minimum axis-step (interval) is 1
                xAxis.setValueFormatter(xAxisFormatter);

                feedingsChart.setData(data);
                // Bars grow upward over 3000 ms with ease-in-out.
                feedingsChart.animateY(3000, Easing.EaseInOutQuad);
            }
        }
        catch (Exception ex){
            Log.e("FeedingsGraphActivity", ex.toString());
            Toast.makeText(this, getString(R.string.dialog_error), Toast.LENGTH_LONG).show();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedings_graph);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The action bar exists here because the toolbar was just installed as the support action
        // bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        preferences = new AppPreferences(FeedingsGraphActivity.this);

        Intent intent = getIntent();

        hiveId = intent.getStringExtra("hiveid");
        hiveNo = intent.getStringExtra("hiveno");

        // Saved values take priority over the intent after recreation.
        if (savedInstanceState != null){
            hiveId = savedInstanceState.getString("feedings_graph_hive_id_saved");
            hiveNo = savedInstanceState.getString("feedings_graph_hive_no_saved");
        }

        // foodTypeTitles and foodTypeValues must have the same length and order for the lookup in
        // refreshChart.
        filterValues = getResources().getStringArray(R.array.graph_filter_values);
        foodTypeTitles = getResources().getStringArray(R.array.food_type_titles);
        foodTypeValues = getResources().getStringArray(R.array.food_type_values);

        infoText = findViewById(R.id.feedings_graph_info);
        infoText.setOnClickListener(view -> onInfoClick(view));

        feedingsChart = findViewById(R.id.feedings_graph);
        // Bar taps go to onValueSelected and deselection to onNothingSelected below.
        feedingsChart.setOnChartValueSelectedListener(this);

        // if no data has been set
        feedingsChart.setNoDataText(getString(R.string.beehives_graph_no_data));
        feedingsChart.setNoDataTextColor(ContextCompat.getColor(this, R.color.brown));

        // remove description label
        Description description = new Description();
        // An empty description text hides the chart's corner label.
        description.setText("");
        description.setTextSize(16);
        feedingsChart.setDescription(description);

        // legend
        feedingsChart.getLegend().setTextSize(16);

        statsSpinner = findViewById(R.id.feedings_stats_spinner);
        // A Spinner reports its initial selection after layout, so this listener also does the
        // first chart load.
        statsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                refreshChart();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.feedings_graph, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // Print and share both render the chart as it is displayed at that moment.
        if (id == R.id.action_print) {
            printChart();
            return true;
        }
        else if (id == R.id.action_share){
            shareChart();
            return true;
        }
        else if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Only the hive keys are saved; the spinner restores its own selection, which then reloads
        // the chart.
        savedInstanceState.putString("feedings_graph_hive_id_saved", hiveId);
        savedInstanceState.putString("feedings_graph_hive_no_saved", hiveNo);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Shows the tapped bar as "label: value"; for example, x 1 and y 4.0 give "title of b: 4.0".
     */
    @Override
    public void onValueSelected(Entry e, Highlight h) {
        int index = (int)e.getX();
        String label = chartLabels.get(index);
        String value = e.getY() + "";
        String info = label + ": " + value;
        infoText.setText(info);
    }

    @Override
    public void onNothingSelected() {
        infoText.setText("");
    }

}
