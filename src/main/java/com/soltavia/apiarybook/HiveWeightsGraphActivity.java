package com.soltavia.apiarybook;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.print.PrintHelper;

import com.soltavia.apiarybook.database.ApiaryDatabase;
import com.soltavia.apiarybook.model2.ActionRecord;
import com.soltavia.apiarybook.model2.Feeding;
import com.soltavia.apiarybook.model2.Selection;
import com.soltavia.apiarybook.model2.WeightRecord;
import com.soltavia.apiarybook.util.AppPreferences;
import com.soltavia.apiarybook.util.DateUtils2;
import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.charts.ScatterChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.data.ScatterData;
import com.github.mikephil.charting.data.ScatterDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Draws weights on a chart. With a hive id it draws one hive's weights together with its feedings
 * and components. Without one it draws one weight line per hive of the current apiary.
 */
public class HiveWeightsGraphActivity extends AppCompatActivity {

    private Spinner spinner;
    private CombinedChart chart;
    private String[] filterValues;
    private AppPreferences periodHelper = null;

    private String hiveId;
    private String hiveNo;

    // Create combined chart with history of weights, feedings and components of a single hive
    private void showCombinedChart(String fromDate, String toDate) {
        // All parsing and chart work runs inside one try. An unparsable quantity, for example,
        // ends in the error toast and the chart keeps what it showed before.
        try {
            final List<WeightRecord> weights = queryWeights(fromDate, toDate);

            // With no weights in the period, any earlier chart is cleared and the other queries
            // are skipped, so feedings or components alone are never drawn.
            if (weights.size() == 0) {
                chart.setData(null);
                chart.invalidate();

                Toast.makeText(this, getString(R.string.hive_weight_graph_no_data),
                        Toast.LENGTH_LONG).show();
                return;
            }

            // Fetched only after weights are known to exist. Both lists are limited to the same
            // date range.
            final List<Feeding> feedings = queryFeedings(fromDate, toDate);
            final List<ActionRecord> components = queryComponents(fromDate, toDate);

            List<Selection> timeline = new ArrayList<>();

            for (WeightRecord weight : weights) {
                Selection selection = new Selection();
                selection.setTitle(getString(R.string.hive_weight_title));
                selection.setDetail(weight.getQuantity());
                selection.setDate(DateUtils2.parseDate(weight.getWeightDate()));
                timeline.add(selection);
            }

            for (Feeding feeding : feedings) {
                Selection selection = new Selection();
                selection.setTitle(getString(R.string.feeding_title));
                selection.setDetail(feeding.getQuantity());
                selection.setDate(DateUtils2.parseDate(feeding.getFeedingDate()));
                timeline.add(selection);
            }

            for (ActionRecord component : components) {
                Selection selection = new Selection();
                selection.setTitle(getString(R.string.hive_component_title));
                selection.setDetail(component.getComponentNo());
                selection.setDate(DateUtils2.parseDate(component.getActionDate()));
                timeline.add(selection);
            }

            // Sort timeline by ascending date
            Collections.sort(timeline, new Comparator<Selection>() {
                @Override
                public int compare(Selection one, Selection two) {
                    // Items with a null date come after all dated ones.
                    return (one.getDate() != null && two.getDate() != null) ?
                            one.getDate().compareTo(two.getDate()) :
                            Boolean.compare(one.getDate() == null, two.getDate() == null);
                }});

            // Build list of xLabels (dates)
            final List<String> labels = new ArrayList<>();
            // Labels hold each display date once, in ascending order, and only for items with a
            // detail. Several events on the same day therefore share one x position.
            for (Selection line : timeline) {
                if (!TextUtils.isEmpty(line.getDetail())) {
                    String date = DateUtils2.formatDisplayDate(line.getDate());
                    if (!labels.contains(date)) {
                        labels.add(date);
                    }
                }
            }

            // Prepare flat feeding data
            float firstWeight = 0f;
            for (WeightRecord weight : weights) {
                if (!TextUtils.isEmpty(weight.getQuantity())) {
                    firstWeight = Float.parseFloat(weight.getQuantity());
                    break;
                }
            }
            final float feedingValue = firstWeight;

            // Create Entry list for each Selection (weight, feeding and component)
            Map<String, ArrayList<Entry>> map = new HashMap<>();

            // The x value of every point is the index of its display date in labels. For example,
            // weights on days A and C and a feeding on day B give labels [A, B, C], and the
            // feeding is placed at x = 1. Items with an empty detail get no label, so they are
            // skipped here too, and indexOf never returns -1 for a point that is kept.
            for (Selection line : timeline) {
                if (!TextUtils.isEmpty(line.getDetail())) {
                    // Get Entry ArrayList from map.
                    // In the first cycle add the ArrayList to the map.
                    ArrayList<Entry> list = map.get(line.getTitle());
                    if (list == null) {
                        list = new ArrayList<>();
                        map.put(line.getTitle(), list);
                    }

                    String date = DateUtils2.formatDisplayDate(line.getDate());
                    // Feedings and components have no weight of their own. They are drawn at the
                    // height of the first weight with a quantity, which is the earliest one because
                    // weights are queried ascending. Only weight points use their own parsed
                    // quantity.
                    float value = feedingValue;
                    if (line.getTitle().equals(getString(R.string.hive_weight_title))) {
                        value = Float.parseFloat(line.getDetail());
                    }

                    // Create Entry and add to ArrayList
                    Entry entry = new Entry(
                            labels.indexOf(date),
                            value);
                    list.add(entry);
                }
            }

            CombinedData data = new CombinedData();

            // Create LineData with one set
            LineData lineData = new LineData();
            // Points are looked up by series title, so the titles used here must be the same
            // strings set on the selections above.
            ArrayList<Entry> values = map.get(getString(R.string.hive_weight_title));
            LineDataSet lineDataSet = new LineDataSet(values,
                    getString(R.string.hive_weight_title));
            lineDataSet.setColor(ContextCompat.getColor(this, R.color.brown));
            lineDataSet.setCircleColor(ContextCompat.getColor(this, R.color.brown));
            lineDataSet.setHighlightEnabled(true);
            lineDataSet.setDrawFilled(true);
            lineDataSet.setFillColor(ContextCompat.getColor(this, R.color.darkyellow_overlay));
            lineData.addDataSet(lineDataSet);
            data.setData(lineData);

            // Create ScatterData with two sets
            ScatterData scatterData = new ScatterData();
            // If the period has no feedings, or below no components, the map has no list for that
            // title and get returns null.
            ArrayList<Entry> values2 = map.get(getString(R.string.feeding_title));
            ScatterDataSet scatterDataSet1 = new ScatterDataSet(values2,
                    getString(R.string.feeding_title));
            scatterDataSet1.setColor(ContextCompat.getColor(this, R.color.red));
            scatterDataSet1.setScatterShape(ScatterChart.ScatterShape.TRIANGLE);
            scatterDataSet1.setScatterShapeSize(40f);
            scatterDataSet1.setDrawValues(false); // No values
            scatterData.addDataSet(scatterDataSet1);
            ArrayList<Entry> values3 = map.get(getString(R.string.hive_component_title));
            ScatterDataSet scatterDataSet2 = new ScatterDataSet(values3,
                    getString(R.string.hive_component_title));
            scatterDataSet2.setColor(ContextCompat.getColor(this, R.color.green));
            scatterDataSet2.setScatterShape(ScatterChart.ScatterShape.SQUARE);
            scatterDataSet2.setScatterShapeSize(40f);
            scatterDataSet2.setDrawValues(false); // No values
            scatterData.addDataSet(scatterDataSet2);
            data.setData(scatterData);

            ValueFormatter dateFormatter = new ValueFormatter() {
                @Override
                public String getFormattedValue(float value) {
                    String retVal = "";
                    try {
                        // The float is truncated to a label index. An index outside labels is
                        // logged and shown as an empty label.
                        retVal = labels.get((int)value);
                    } catch (Exception ex) {
                        // Exception, retVal = ""
                        Log.e("HiveWeightGraphActivity", ex.toString());
                    }
                    return retVal;
                }
            };
            XAxis xAxis = chart.getXAxis();
            xAxis.setGranularity(1f);
            xAxis.setLabelCount(5);
            xAxis.setValueFormatter(dateFormatter);
            xAxis.setSpaceMin(0.2f);
            xAxis.setSpaceMax(0.2f);

            // Set data and refresh chart
            chart.setData(data);
            chart.invalidate();

        } catch (Exception ex) {
            Log.e("HiveWeightGraphActivity", ex.toString() );
            Toast.makeText(this, getString(R.string.dialog_error), Toast.LENGTH_LONG).show();
        }
    }

    // Create line chart with all weights for all hives
    private void showWeightChart(String fromDate, String toDate) {
        // Series are keyed by hive id, so each hive of the current apiary gets its own line. They
        // share one date axis.
        try {
            List<WeightRecord> weights = queryWeights(fromDate, toDate);

            if (weights.size() == 0) {
                chart.setData(null);
                chart.invalidate();

                Toast.makeText(this, getString(R.string.hive_weight_graph_no_data),
                        Toast.LENGTH_LONG).show();
                return;
            }

            // Build list of xLabels (dates)
            final List<String> labels = new ArrayList<>();
            // Unlike the combined chart, labels are the raw stored dates, not display dates. They
            // come out ascending because the query sorts ascending.
            for (WeightRecord weight : weights) {
                if (!TextUtils.isEmpty(weight.getQuantity()) &&
                        !labels.contains(weight.getWeightDate())) {
                    labels.add(weight.getWeightDate());
                }
            }

            LineData data;

            // Create Entry list for each series
            Map<String, ArrayList<Entry>> map = new HashMap<>();

            // Records with an empty quantity are left out of both the labels and the points, so
            // every kept point finds its date in labels.
            for (WeightRecord weight : weights) {
                if (!TextUtils.isEmpty(weight.getQuantity())) {
                    // Get Entry ArrayList from map.
                    // In the first cycle add the ArrayList to the map.
                    ArrayList<Entry> list = map.get(weight.getHiveId());
                    if (list == null) {
                        list = new ArrayList<>();
                        map.put(weight.getHiveId(), list);
                    }

                    // Create Entry and add to ArrayList
                    Entry entry = new Entry(
                            labels.indexOf(weight.getWeightDate()),
                            Float.parseFloat(weight.getQuantity()));
                    list.add(entry);
                }
            }

            // Create LineData with one series per hive
            ArrayList<ILineDataSet> dataSetList = new ArrayList<>();
            // HashMap iteration order is unspecified, so the order of the series can vary between
            // draws.
            for (Map.Entry<String, ArrayList<Entry>> entry : map.entrySet()) {
                LineDataSet lineDataSet = new LineDataSet(entry.getValue(),
                        getString(R.string.hive_title));
                lineDataSet.setColor(ContextCompat.getColor(this, R.color.brown));
                lineDataSet.setCircleColor(ContextCompat.getColor(this, R.color.brown));
                lineDataSet.setHighlightEnabled(true);
                lineDataSet.setDrawFilled(true);
                lineDataSet.setFillColor(ContextCompat.getColor(this, R.color.darkyellow_overlay));
                dataSetList.add(lineDataSet);
            }

            data = new LineData(dataSetList);

            ValueFormatter dateFormatter = new ValueFormatter() {
                @Override
                public String getFormattedValue(float value) {
                    String retVal = "";
                    try {
                        retVal = labels.get((int)value);
                    } catch (Exception ex) {
                        // Exception, retVal = ""
                        Log.e("HiveWeightGraphActivity", ex.toString());
                    }
                    return retVal;
                }
            };
            XAxis xAxis = chart.getXAxis();
            xAxis.setGranularity(1f);
            xAxis.setLabelCount(5);
            xAxis.setValueFormatter(dateFormatter);

            CombinedData combinedData = new CombinedData();
            combinedData.setData(data);

            // Set data and refresh chart
            chart.setData(combinedData);
            chart.invalidate();

        } catch (Exception ex) {
            Log.e("HiveWeightGraphActivity", ex.toString() );
            Toast.makeText(this, getString(R.string.dialog_error), Toast.LENGTH_LONG).show();
        }
    }

    private void printChart() {
        boolean isAtLeastKitKat = PrintHelper.systemSupportsPrint();
        if (isAtLeastKitKat) {
            // Get image
            Bitmap bitmap = chart.getChartBitmap();
            // Print
            PrintHelper photoPrinter = new PrintHelper(this);
            photoPrinter.setScaleMode(PrintHelper.SCALE_MODE_FIT);
            photoPrinter.printBitmap(getString(R.string.title_activity_weight), bitmap);
        } else {
            // Android KitKat or later required
            Toast.makeText(this, getString(R.string.print_kitkat), Toast.LENGTH_LONG).show();
        }
    }

    // Load feedings for an hive or for all hives of the current apiary
    private List<Feeding> queryFeedings(String fromDate, String toDate) {
        // Only this activity's own hiveId field is read; the local copy lets apiaryId be dropped
        // without changing the field.
        String apiaryId = periodHelper.getCurrentApiaryId();
        String hiveId = this.hiveId;

        // Do you want to graph weights events of a single hive or all hives?
        if (hiveId != null) {
            // With a hive selected, the query is filtered by hive only. Without one, it covers the
            // current apiary.
            apiaryId = null;
        }

        ApiaryDatabase database = new ApiaryDatabase(this);
        database.openDatabase();

        // Load feedings in ascending order
        List<Feeding> result = database.listFeedings(apiaryId, hiveId, null,
                null, fromDate, toDate, null, "ASC");

        database.close();

        return result;
    }

    // Load hive components for an hive
    private List<ActionRecord> queryComponents(String fromDate, String toDate) {
        // No filter here for the current apiary ID
        String hiveId = this.hiveId;

        // No apiary filter is applied here. This query is only reached from showCombinedChart,
        // which runs only when hiveId is not null.
        ApiaryDatabase database = new ApiaryDatabase(this);
        database.openDatabase();

        // Load hive components in ascending order
        List<ActionRecord> result = database.listHiveComponents(hiveId, fromDate,
                toDate, "ASC", null);

        database.close();

        return result;
    }

    // Load weights for an hive or for all hives of the current apiary
    private List<WeightRecord> queryWeights(String fromDate, String toDate) {
        // Same scope rule as queryFeedings: a single hive when hiveId is set, otherwise every hive
        // of the current apiary.
        String apiaryId = periodHelper.getCurrentApiaryId();
        String hiveId = this.hiveId;

        // Do you want to graph weight events of a single hive or all hives?
        if (hiveId != null) {
            apiaryId = null;
        }

        ApiaryDatabase database = new ApiaryDatabase(this);
        database.openDatabase();

        // Load weights in ascending order
        List<WeightRecord> result = database.listHiveWeights(apiaryId, hiveId, fromDate,
                toDate, null, "ASC");

        database.close();

        return result;
    }

    // Save chart image to cache directory, returns file or null
    private File saveChartImage(Bitmap bitmap) {
        File cacheDir = new File(getCacheDir(), "graph"); // cache subfolder
        if (!cacheDir.exists()) {
            // Make folder
            if (cacheDir.mkdirs() == false) {
                Log.d("HiveWeightGraphActivity", "failed to create directory");
                return null;
            }
        }

        // Set file name and path
        String fullPath = cacheDir.getPath() + File.separator + "weightsgraph.jpg";

        // The file name is fixed, so every share overwrites the previous image in the cache
        // "graph" folder.
        File imageFile = new File(fullPath);
        // Save image to file
        try (FileOutputStream fos = new FileOutputStream(imageFile)) {
            // Quality 100 is the highest JPEG quality.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
            // Return file
            return imageFile;
        } catch (Exception e) {
            // Exception, return no file
            return null;
        }
    }

    // Share chart
    private void shareChart() {
        // Save chart image and get file
        File fileToShare = saveChartImage(chart.getChartBitmap());

        // fileToShare is the file to be shared, or null
        if (fileToShare != null) {
            // Create ContentUri
            Uri contentUri = FileProvider.getUriForFile(this,
                    "com.soltavia.apiarybook.fileprovider", fileToShare);

            // Share image with intent
            Intent shareIntent = new Intent();
            // The content URI above only works if the "com.soltavia.apiarybook.fileprovider" authority
            // is configured to expose the cache "graph" folder. Otherwise getUriForFile throws,
            // and nothing here catches it.
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setDataAndType(contentUri, "image/jpeg");
            // Lets the receiving app read the content URI without any storage permission.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
            startActivity(Intent.createChooser(shareIntent, getText(R.string.share_to)));
        } else {
            Toast.makeText(this, getString(R.string.dialog_error), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hive_weights_graph);

        // Get ActionBar as SupportActionBar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Show home as up
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        filterValues = getResources().getStringArray(R.array.graph_filter_values);

        // Create a helper to access preferences
        periodHelper = new AppPreferences(this);

        Intent intent = getIntent();
        hiveId = intent.getStringExtra("hiveid");
        hiveNo = intent.getStringExtra("hiveno");

        // After recreation the saved values replace the intent extras. The keys differ from the
        // list activity's keys.
        if (savedInstanceState != null) {
            hiveId = savedInstanceState.getString("hive_weights_graph_hive_id_saved");
            hiveNo = savedInstanceState.getString("hive_weights_graph_hive_no_saved");
        }

        // Set up chart property
        chart = (CombinedChart) findViewById(R.id.hiveweights_chart);
        chart.setNoDataText(getString(R.string.hive_weight_graph_no_data));
        chart.setNoDataTextColor(ContextCompat.getColor(this, R.color.brown));
        Description desc = new Description();
        desc.setText(""); // No description text at bottom right
        desc.setTextSize(16f); // Text size in dp
        chart.setDescription(desc);
        chart.getLegend().setTextSize(16f); // Text size in dp

        // Set up spinner listener
        spinner = (Spinner) findViewById(R.id.hiveweights_spinner);
        // The spinner also reports its initial selection. That callback is what first draws the
        // chart, since onCreate loads no data itself.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String fromDate = null;
                String tillDate = null;

                // Without a matching filter value, show all data
                switch (filterValues[position]) {
                    // The position indexes filterValues, so the graph_filter_values array must be
                    // in the same order as the spinner's entries.
                    case "CurrentYear":
                        // Show data in current year
                        fromDate = DateUtils2.getFirstDayOfYear();
                        tillDate = DateUtils2.getLastDayOfYear();
                        break;
                    case "PreviousYear":
                        // Show data in previous year
                        fromDate = DateUtils2.getFirstDayOfPreviousYear();
                        tillDate = DateUtils2.getLastDayOfPreviousYear();
                        break;
                }

                // A null hiveId means the screen covers all hives, so only the per-hive weight
                // lines are drawn.
                if (hiveId == null) {
                    showWeightChart(fromDate, tillDate);
                } else {
                    showCombinedChart(fromDate, tillDate);
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
                // No action
            }

        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.hive_weights_graph, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Action Print
        if (id == R.id.action_print) {
            printChart();
            return true;
        }

        // Action Share
        if (id == R.id.action_share) {
            shareChart();
            return true;
        }

        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys are read back in onCreate.
        outState.putString("hive_weights_graph_hive_id_saved", hiveId);
        outState.putString("hive_weights_graph_hive_no_saved", hiveNo);
        super.onSaveInstanceState(outState);
    }

}
