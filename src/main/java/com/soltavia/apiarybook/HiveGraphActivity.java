/*
 * Plots a hive's recorded bee strength as a line chart and offers printing and sharing of the
 * chart image. onCreate loads the hive's status history and turns each record that has a strength
 * into a point whose x is its position in the sequence. It keeps the matching dates in xLabels, so
 * the axis formatter and the selection callback can map x back to a date. Tapping a point shows
 * hive number, date and strength in the info view, and tapping the info view clears the selection.
 * Printing and sharing both render the chart to a bitmap; sharing first writes it as a JPEG to the
 * cache folder.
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
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.print.PrintHelper;

import com.soltavia.apiarybook.database.ApiaryDatabase;
import com.soltavia.apiarybook.model2.HiveStatus;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class HiveGraphActivity extends AppCompatActivity
            implements OnChartValueSelectedListener {

    private LineChart graphChart;
    private TextView infoView;
    /**
     * Date labels indexed by chart x: entry i belongs to the point at x = i. It stays null unless
     * onCreate finds a non-empty history.
     */
    private ArrayList<String> xLabels;
    private String hiveId;
    private String hiveNo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hive_graph);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        hiveId = intent.getStringExtra("hiveid");
        hiveNo = intent.getStringExtra("hiveno");

        if (savedInstanceState != null) {
            hiveId = savedInstanceState.getString("hive_graph_hive_id_saved");
            hiveNo = savedInstanceState.getString("hive_graph_hive_no_saved");
        }

        setTitle(getString(R.string.title_activity_hive_graph));

        infoView = findViewById(R.id.hive_graph_info);
        infoView.setText(hiveNo);
        infoView.setOnClickListener(v -> onInfoClick(v));

        graphChart = findViewById(R.id.hive_graph);
        graphChart.setOnChartValueSelectedListener(this);
        graphChart.setNoDataText(getString(R.string.beehives_graph_no_data));
        graphChart.setNoDataTextColor(ContextCompat.getColor(this, R.color.brown));
        Description description = new Description();
        description.setText("");
        description.setTextSize(16);
        graphChart.setDescription(description);
        Legend legend = graphChart.getLegend();
        legend.setTextSize(16f);

        // Any failure while loading or parsing, such as a strength that Float.parseFloat rejects,
        // lands in the catch below, which logs it and shows the error toast instead of a chart.
        try {
            List<HiveStatus> histories = loadHistories(hiveId);
            if (histories.size() == 0) {
                Toast.makeText(this, getString(R.string.beehives_graph_no_data), Toast.LENGTH_LONG).show();
            }
            else {
                List<Entry> entries = new ArrayList<Entry>();
                xLabels = new ArrayList<String>();
                // x advances only when a point is added, so records without a strength leave no
                // gaps. For example, strengths "", "40", "60" give points (0, 40) and (1, 60),
                // with the dates of the second and third records as labels 0 and 1.
                int x = 0;
                for (HiveStatus history : histories) {
                    if (!TextUtils.isEmpty(history.getBeeStrength())) {
                        float y = Float.parseFloat(history.getBeeStrength());
                        entries.add(new Entry(x, y));
                        xLabels.add(history.getHiveDate());
                        x++;
                    }
                }
                LineDataSet dataSet = new LineDataSet(entries, getString(R.string.hive_graph_label));
                dataSet.setColor(ContextCompat.getColor(this, R.color.brown));
                dataSet.setCircleColor(ContextCompat.getColor(this, R.color.brown));
                ArrayList<ILineDataSet> dataSets = new ArrayList<>();
                dataSets.add(dataSet);
                LineData lineData = new LineData(dataSets);

                // Turns an axis position back into its date by truncating it to an int index into
                // xLabels. A position outside the list logs the exception and yields an empty
                // label rather than breaking the draw.
                ValueFormatter formatter = new ValueFormatter() {
                    @Override
                    public String getFormattedValue(float value) {
                        String returnValue = "";
                        try {
                            returnValue = xLabels.get((int) value);
                        }
                        catch (Exception ex) {
                            Log.e("HiveGraphActivity", ex.toString());
                        }
                        return returnValue;
                    }
                };
                XAxis xAxis = graphChart.getXAxis();
                // Granularity 1 keeps labels on whole positions, so each label sits on a point's
                // date rather than on a fraction between two points.
                xAxis.setGranularity(1);
                xAxis.setLabelCount(5);
                xAxis.setValueFormatter(formatter);

                graphChart.setData(lineData);
                graphChart.invalidate();

            }
        }
        catch (Exception ex) {
            Log.e("HiveGraphActivity", ex.toString());
            Toast.makeText(this, getString(R.string.dialog_error), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.hive_graph, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_print) {
            printChart();
            return true;
        }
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

    /**
     * The list order decides the x positions, so the order requested here is the order dates run
     * along the axis.
     */
    private List<HiveStatus> loadHistories(String hiveId) {
        ApiaryDatabase database = new ApiaryDatabase(this);
        database.openDatabase();
        List<HiveStatus> list = database.listHiveHistory(hiveId, "ASC");
        database.close();
        return list;
    }

    /**
     * Clears any highlighted point and restores the plain hive number, undoing what
     * onValueSelected shows.
     */
    private void onInfoClick(View v) {
        graphChart.highlightValues(null);
        infoView.setText(hiveNo);
    }

    @Override
    public void onValueSelected(Entry entry, Highlight h) {
        // The entry's x is its index in xLabels. y is truncated for display, so a strength of 62.5
        // shows as "62%".
        String date = xLabels.get((int) entry.getX());
        String strength = (int)entry.getY() + "%";
        String text = hiveNo + " - " + date + ": " + strength;
        infoView.setText(text);
    }

    @Override
    public void onNothingSelected() {

    }

    private void printChart() {
        // systemSupportsPrint is false where the platform has no print framework; in that case a
        // toast is shown instead.
        if (PrintHelper.systemSupportsPrint()) {
            Bitmap bitmap = graphChart.getChartBitmap();
            PrintHelper printHelper = new PrintHelper(this);
            // SCALE_MODE_FIT scales the whole chart bitmap to fit the page without cropping.
            printHelper.setScaleMode(PrintHelper.SCALE_MODE_FIT);
            printHelper.printBitmap(getString(R.string.title_activity_hive_graph), bitmap);
        }
        else {
            Toast.makeText(this, getString(R.string.print_kitkat), Toast.LENGTH_LONG).show();
        }

    }

    private void shareChart() {
        Bitmap bitmap = graphChart.getChartBitmap();
        File file = saveChartBitmap(bitmap);
        if (file != null) {
            // The authority must match a FileProvider declared for the app whose paths cover the
            // cache "graph" folder; otherwise getUriForFile throws IllegalArgumentException.
            Uri contentUri = FileProvider.getUriForFile(this, "com.soltavia.apiarybook.fileprovider", file);
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setDataAndType(contentUri, "image/jpeg");
            // The read grant lets the receiving app open the content URI without any storage
            // permission of its own.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
            startActivity(Intent.createChooser(shareIntent, getText(R.string.share_to)));
        }
        else {
            Toast.makeText(this, getString(R.string.dialog_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Writes the bitmap to a fixed path in the cache, so each share overwrites the previous image.
     * Returns null when the folder can't be created or writing fails, and shareChart turns that
     * into an error toast.
     */
    private File saveChartBitmap(Bitmap bitmap) {
        File cacheFolder = new File(getCacheDir(), "graph");

        if (!cacheFolder.exists()) {
            if (!cacheFolder.mkdirs()) {
                Log.d("HiveGraphActivity", "failed to create directory");
                return null;
            }
        }
        String fileName = cacheFolder.getPath() + File.separator + "hivegraph.jpg";
        File file = new File(fileName);

        try (FileOutputStream stream = new FileOutputStream(file)) {
            // Quality 100 is the highest JPEG setting.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            stream.flush();
            stream.close();
            return file;
        } catch (Exception ex) {
            return null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys belong to this screen alone and are read back in onCreate over the intent
        // extras.
        outState.putString("hive_graph_hive_id_saved", hiveId);
        outState.putString("hive_graph_hive_no_saved", hiveNo);
        super.onSaveInstanceState(outState);
    }
}
