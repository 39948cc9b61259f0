/*
 * Shows a line chart of one hive's inspection frame counts over time, with print and share actions
 * for the drawn chart. onCreate reads the hive id from the launching intent, or from saved state
 * after recreation, sets up the chart view and then calls loadChart. loadChart reads the
 * inspections in ascending order through loadInspections, builds one data set per frame category,
 * and keeps the inspection dates in xLabels for the x-axis formatter. The chart field must be
 * assigned before loadChart, printChart or shareChart run. shareChart writes the chart bitmap to a
 * cache file through saveChartImage and hands it to other apps as a FileProvider URI.
 */
package com.soltavia.apiarybook;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.print.PrintHelper;

import com.soltavia.apiarybook.database.ApiaryDatabase;
import com.soltavia.apiarybook.model2.HiveInspection;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

// **********************************************************************************************

public class HiveInspectionsGraphActivity extends AppCompatActivity {

    /**
     * Hive id received as the "hiveid" extra; it selects the inspections to load and is kept
     * across recreation by onSaveInstanceState.
     */
    private String hiveId;
    /**
     * Hive number received as "hiveno"; here it is only saved and restored, never shown on the
     * chart.
     */
    private String hiveNo;
    private LineChart chart;
    /**
     * Inspection dates in the same order as the data points, so an entry's x value is its index
     * into this list; rebuilt on every loadChart call and read later by the axis formatter.
     */
    private ArrayList<String> xLabels;

    // **********************************************************************************************

    private void loadChart()
    {
        // Any exception while loading or parsing ends in the catch below, which logs it and shows
        // a generic error toast without changing the chart; this includes a non-numeric frame
        // value rejected by Float.parseFloat.
        try
        {
            List<HiveInspection> inspections = loadInspections();

            // An empty result clears the chart in the else branch instead of building empty data
            // sets.
            if (inspections.size() != 0)
            {
                ArrayList<ILineDataSet> datasets = new ArrayList<>();

                // create the xlabels

                xLabels = new ArrayList<>();

                // One list of points per frame category; a list becomes a line on the chart only
                // if it receives at least one point.
                ArrayList<Entry> frames_no_values = new ArrayList<>();
                ArrayList<Entry> frames_bees_no_values = new ArrayList<>();
                ArrayList<Entry> frames_honey_body_no_values = new ArrayList<>();
                ArrayList<Entry> frames_honey_supers_no_values = new ArrayList<>();
                ArrayList<Entry> frames_bee_bread_no_values = new ArrayList<>();
                ArrayList<Entry> frames_brood_eggs_no_values = new ArrayList<>();
                ArrayList<Entry> frames_brood_larva_no_values = new ArrayList<>();
                ArrayList<Entry> frames_brood_capped_no_values = new ArrayList<>();

                // build the data points

                int index = 0;

                // Each inspection takes one x position equal to its place in the ascending list,
                // whether or not it has any values. For example, three inspections with framesNo
                // "10", "" and "12" give points (0,10) and (2,12), so the line skips the middle
                // date while xLabels still holds all three dates.
                for (HiveInspection inspection : inspections)
                {
                    // add the various components

                    if (!TextUtils.isEmpty(inspection.getFramesNo()))
                    {
                        // Empty or null strings are skipped, so a missing reading leaves a gap
                        // rather than a zero; any other stored text must parse as a float.
                        frames_no_values.add(new Entry(index, Float.parseFloat(inspection.getFramesNo())));
                    }

                    if (!TextUtils.isEmpty(inspection.getFramesBeesNo()))
                    {
                        frames_bees_no_values.add(new Entry(index, Float.parseFloat(inspection.getFramesBeesNo())));
                    }

                    if (!TextUtils.isEmpty(inspection.getFramesHoneyBodyNo()))
                    {
                        frames_honey_body_no_values.add(new Entry(index, Float.parseFloat(inspection.getFramesHoneyBodyNo())));
                    }

                    if (!TextUtils.isEmpty(inspection.getFramesHoneySupersNo()))
                    {
                        frames_honey_supers_no_values.add(new Entry(index, Float.parseFloat(inspection.getFramesHoneySupersNo())));
                    }

                    if (!TextUtils.isEmpty(inspection.getFramesBeeBreadNo()))
                    {
                        frames_bee_bread_no_values.add(new Entry(index, Float.parseFloat(inspection.getFramesBeeBreadNo())));
                    }

                    if (!TextUtils.isEmpty(inspection.getFramesBroodEggsNo()))
                    {
                        frames_brood_eggs_no_values.add(new Entry(index, Float.parseFloat(inspection.getFramesBroodEggsNo())));
                    }

                    if (!TextUtils.isEmpty(inspection.getFramesBroodLarvaNo()))
                    {
                        frames_brood_larva_no_values.add(new Entry(index, Float.parseFloat(inspection.getFramesBroodLarvaNo())));
                    }

                    if (!TextUtils.isEmpty(inspection.getFramesBroodCappedNo()))
                    {
                        frames_brood_capped_no_values.add(new Entry(index, Float.parseFloat(inspection.getFramesBroodCappedNo())));
                    }

                    // The index advances only after all categories are read, so every category of
                    // this inspection shares one x value, and the date is appended at that same
                    // position.
                    index++;
                    xLabels.add(inspection.getInspectionDate());
                }

                // create the data sets

                if (frames_no_values.size() != 0)
                {
                    // Categories with no points are left out, so the legend lists only categories
                    // that were recorded at least once.
                    LineDataSet set = createDataSet(frames_no_values,
                            R.string.hive_inspection_framesno, R.color.black);
                    datasets.add(set);
                }

                if (frames_bees_no_values.size() != 0)
                {
                    LineDataSet set = createDataSet(frames_bees_no_values,
                            R.string.hive_inspection_framesbeesno, R.color.green);
                    datasets.add(set);
                }

                if (frames_honey_body_no_values.size() != 0)
                {
                    LineDataSet set = createDataSet(frames_honey_body_no_values,
                            R.string.hive_inspection_frameshoneybodyno, R.color.purple);
                    datasets.add(set);
                }

                if (frames_honey_supers_no_values.size() != 0)
                {
                    LineDataSet set = createDataSet(frames_honey_supers_no_values,
                            R.string.hive_inspection_frameshoneysupersno, R.color.blue);
                    datasets.add(set);
                }

                if (frames_bee_bread_no_values.size() != 0)
                {
                    LineDataSet set = createDataSet(frames_bee_bread_no_values,
                            R.string.hive_inspection_framesbeebreadno, R.color.red);
                    datasets.add(set);
                }

                if (frames_brood_eggs_no_values.size() != 0)
                {
                    LineDataSet set = createDataSet(frames_brood_eggs_no_values,
                            R.string.hive_inspection_framesbroodeggsno, R.color.grey);
                    datasets.add(set);
                }

                if (frames_brood_larva_no_values.size() != 0)
                {
                    LineDataSet set = createDataSet(frames_brood_larva_no_values,
                            R.string.hive_inspection_framesbroodlarvano, R.color.brown);
                    datasets.add(set);
                }

                if (frames_brood_capped_no_values.size() != 0)
                {
                    LineDataSet set = createDataSet(frames_brood_capped_no_values,
                            R.string.hive_inspection_framesbroodcappedno, R.color.darkyellow);
                    datasets.add(set);
                }

                // labels

                ValueFormatter xFormatter = new ValueFormatter()
                {
                    @Override
                    public String getFormattedValue(float value)
                    {
                        String xLabel;

                        try
                        {
                            // The axis passes x positions as floats, and the cast truncates them
                            // to the index of the matching date. A position outside the list
                            // throws and falls through to an empty label.
                            xLabel = xLabels.get((int) value);
                        }
                        catch (Exception ex)
                        {
                            Log.e("HiveInspectionsGraph", ex.toString());
                            xLabel = "";
                        }

                        return xLabel;
                    }
                };

                // setup the x axis

                AxisBase xAxis = chart.getXAxis();
                // Granularity 1 keeps labels on whole-number positions, so each label maps to
                // exactly one inspection date.
                xAxis.setGranularity(1.0f);
                // Asks for about five labels so the dates do not crowd the axis.
                xAxis.setLabelCount(5);
                xAxis.setValueFormatter(xFormatter);

                // assign the data

                LineData data = new LineData(datasets);
                chart.setData(data);
                // Clearing highlights drops any selection that pointed into the previous data
                // before the chart redraws.
                chart.highlightValues(null);
                chart.invalidate();
            }
            else
            {
                // Null data makes the chart show the no-data text configured in onCreate.
                chart.setData(null);
                chart.highlightValues(null);
                chart.invalidate();

                Toast.makeText(this, getString(R.string.financials_graph_no_data),
                        Toast.LENGTH_LONG).show();
            }
        }
        catch (Exception ex)
        {
            Log.e("HiveInspectionsGraph", ex.toString());

            Toast.makeText(this, getString(R.string.dialog_error), Toast.LENGTH_LONG).show();
        }
    }

    // **********************************************************************************************

    private LineDataSet createDataSet(List<Entry> values, int nameId, int colorId)
    {
        // create the data set

        LineDataSet set = new LineDataSet(values, getString(nameId));
        // The resource id is resolved to an actual color for this context, because setColor
        // expects a color value, not a resource id.
        set.setColor(ContextCompat.getColor(this, colorId));

        return set;
    }

    // **********************************************************************************************

    private void printChart()
    {
        // When the platform lacks the print framework, the user gets only a toast.
        if (PrintHelper.systemSupportsPrint())
        {
            // get the Bitmap

            final Bitmap bitmap = chart.getChartBitmap();

            // print the graph

            PrintHelper printer = new PrintHelper(this);
            // Fit mode scales the whole chart image onto the page without cropping.
            printer.setScaleMode(PrintHelper.SCALE_MODE_FIT);
            // The activity title string is used as the print job name.
            printer.printBitmap(getString(R.string.title_activity_hive_inspections_graph), bitmap);
        }
        else
        {
            Toast.makeText(this, getString(R.string.print_kitkat),
                    Toast.LENGTH_LONG).show();
        }
    }

    // **********************************************************************************************

    private List<HiveInspection> loadInspections()
    {
        // A new connection is opened and closed for each load; "ASC" returns the inspections in
        // ascending order, which becomes the left-to-right order of the x-axis.
        ApiaryDatabase db = new ApiaryDatabase(this);
        db.openDatabase();
        List<HiveInspection> inspections = db.listHiveInspections(hiveId, "ASC", null);
        db.close();

        return inspections;
    }

    // **********************************************************************************************

    private File saveChartImage(final Bitmap bitmap)
    {
        File file;

        // check whether the directory exists

        File dir = new File(getCacheDir(), "graph");
        // Returns null when the cache subdirectory is missing and cannot be created; shareChart
        // treats null as failure.
        if (!dir.exists() && !dir.mkdirs())
        {
            Log.d("HiveInspectionsGraph", "failed to create directory");

            return null;
        }

        // With a fixed file name, each share overwrites the previous image instead of adding new
        // files to the cache.
        String filename = dir.getPath() + File.separator + "hivegraph.jpg";
        file = new File(filename);

        // Write the image to a file
        try (FileOutputStream out = new FileOutputStream(file))
        {
            // Quality 100 is the highest JPEG setting; the JPEG format matches the "image/jpeg"
            // type given to the share intent.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
        }
        catch(Exception ex)
        {
            // Any write failure returns null, so the caller reports an error instead of sharing
            // the file.
            return null;
        }

        return file;
    }

    // **********************************************************************************************

    private void shareChart()
    {
        // The bitmap is taken from the chart as it is currently drawn.
        final Bitmap bitmap = chart.getChartBitmap();

        // save the bitmap to file

        File file = saveChartImage(bitmap);
        // Only a written file is shared. The FileProvider authority below must match a provider
        // declared by the app, and the graph cache directory must be one of its exposed paths,
        // otherwise getUriForFile throws.
        if (file != null)
        {
            // get the shared intent

            Uri uri = FileProvider.getUriForFile(
                    this,
                    "com.soltavia.apiarybook.fileprovider",
                    file);

            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setDataAndType(uri, "image/jpeg");
            // The read grant lets the receiving app open the content URI; the URI is set both as
            // the intent data and as EXTRA_STREAM.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);

            // A chooser asks the user to pick the target app each time.
            startActivity(Intent.createChooser(shareIntent, getText(R.string.share_to)));
        }
        else
        {
            Toast.makeText(this, getString(R.string.dialog_error), Toast.LENGTH_LONG).show();
        }
    }

    // **********************************************************************************************

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hive_inspections_graph);

        // set the toolbar

        androidx.appcompat.widget.Toolbar toolbar = (androidx.appcompat.widget.Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // get the action bar

        final ActionBar actionBar = getSupportActionBar();
        // The up arrow is handled in onOptionsItemSelected by finishing this activity.
        actionBar.setDisplayHomeAsUpEnabled(true);

        // get the hive

        Intent intent = getIntent();
        hiveId = intent.getStringExtra("hiveid");
        hiveNo = intent.getStringExtra("hiveno");

        // After recreation, the values saved in onSaveInstanceState override the intent extras.
        if (savedInstanceState != null)
        {
            hiveId = savedInstanceState.getString("hive_inspections_graph_hive_id_saved");
            hiveNo = savedInstanceState.getString("hive_inspections_graph_hive_no_saved");
        }

        // setup the chart

        chart = (LineChart)findViewById(R.id.hive_inspections_graph);
        // The chart shows this text whenever its data is null, as in the empty branch of
        // loadChart.
        chart.setNoDataText(getString(R.string.beehives_graph_no_data));
        chart.setNoDataTextColor(ContextCompat.getColor(this, R.color.brown));

        Description desc = new Description();
        // An empty description hides the chart's default description label.
        desc.setText("");
        desc.setTextSize(16f);
        chart.setDescription(desc);

        Legend graphLegend = chart.getLegend();
        // Word wrap lets the legend for up to eight data sets flow onto several lines.
        graphLegend.setWordWrapEnabled(true);

        // load the chart

        loadChart();
    }

    // **********************************************************************************************

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // create the menu

        getMenuInflater().inflate(R.menu.hive_inspections_graph, menu);

        // Returning true makes the inflated menu visible.
        return true;
    }

    // **********************************************************************************************

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_print)
        {
            // show the print preview

            printChart();
            return true;
        }

        if (id == R.id.action_share)
        {
            shareChart();

            return true;
        }

        if (id == android.R.id.home)
        {
            // Up navigation simply closes this activity.
            finish();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    // **********************************************************************************************

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // These keys must match the ones read back in onCreate.
        outState.putString("hive_inspections_graph_hive_id_saved", hiveId);
        outState.putString("hive_inspections_graph_hive_no_saved", hiveNo);
        super.onSaveInstanceState(outState);
    }

    // **********************************************************************************************
}
