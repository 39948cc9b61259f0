package com.soltavia.apiarybook;

import android.content.DialogInterface;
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

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.print.PrintHelper;

import com.soltavia.apiarybook.database.ApiaryDatabase;
import com.soltavia.apiarybook.model2.HiveRecord;
import com.soltavia.apiarybook.util.AppPreferences;
import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Displays a bar chart of hive quality for all hives in the current apiary.
 */
public class HivesGraphActivity extends AppCompatActivity implements OnChartValueSelectedListener {

  private BarChart chart;
  private TextView infoText;
  private TextView sortText;
  private ArrayList<String> hiveNames;
  private String[] sortTitles;
  private String[] sortValues;
  private String sortColumn;
  private String sortOrder;
  private AppPreferences settings = null;

  /**
   * Clears selection to show the hive count.
   */
  private void onInfoClick(View v) {
    // This clears any selection and sets the values text from hiveNames
    chart.highlightValues(null);
    if (hiveNames != null) {
      String text = getString(R.string.hives_graph_info) + " " + hiveNames.size();
      infoText.setText(text);
    }
  }

  /**
   * Displays dialog to chose sort order for chart.
   */
  private void onSortClick(View v) {
    showSortDialog();
  }

  /**
   * Called for item selection in sort order dialog.
   * Updates the chart with the selected sort order.
   */
  private void onSortSelected(DialogInterface dialog, int which) {
    // Set values matching selected text and update the chart
    sortColumn = sortValues[which];
    // Only the second entry of the sort arrays sorts ascending and all others sort descending.
    // sortValues, sortTitles and the dialog list must keep the same order.
    sortOrder = which == 1 ? "ASC" : "DESC";
    sortText.setText(sortTitles[which]);
    updateChart();
  }

  /**
   * Print the chart to a system supported printer.
   */
  private void printChart() {
    if (PrintHelper.systemSupportsPrint()) {
      Bitmap bitmap = chart.getChartBitmap();
      PrintHelper printHelper = new PrintHelper(HivesGraphActivity.this);
      printHelper.setScaleMode(PrintHelper.SCALE_MODE_FIT);
      printHelper.printBitmap(getString(R.string.title_activity_hives_graph), bitmap);
    } else {
      Toast.makeText(HivesGraphActivity.this, getString(R.string.print_kitkat), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Load hives using the selected sort fields.
   */
  private List<HiveRecord> loadHives() {
    // Load the beehives from the database
    String apiaryId = settings.getCurrentApiaryId();
    ApiaryDatabase database = new ApiaryDatabase(HivesGraphActivity.this);
    database.openDatabase();
    List<HiveRecord> hiveList = database.listHives(apiaryId, sortColumn, sortOrder);
    database.close();
    return hiveList;
  }

  /**
   * Save chart image as jpeg to cache directory (temporary).
   * If share menu selected, this file is sent.
   */
  private File saveChartImage(Bitmap chartBitmap) {
    File file;
    String path;
    // Get the directory to save image.
    File destDir = new File(getCacheDir(), "graph");
    // If the cache subdirectory cannot be created, null is returned and shareChart shows the error
    // toast instead of sharing.
    if (!destDir.exists()) {
      if (!destDir.mkdirs()) {
        Log.d("HivesGraphActivity", "failed to create directory");
        return null;
      }
    }
    // Create the file name and path string.
    path = destDir.getPath() + File.separator + "hivesgraph.jpg";
    // Create the file.
    file = new File(path);
    // Try to save the file.
    try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
      chartBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
      fileOutputStream.flush();
      fileOutputStream.close();
    } catch (Exception e) {
      // Any failure while writing yields null, which shareChart treats the same as a missing
      // directory.
      file = null;
    }
    return file;
  }

  /**
   * Saves the chart to a file and opens a share dialog.
   */
  private void shareChart() {
    // Save the chart image as a jpeg file.
    Bitmap bitmap = chart.getChartBitmap();
    File file = saveChartImage(bitmap);
    // Create a share intent.
    if (file != null) {
      // Get a url that is allowed by Android policy.
      Uri uri = FileProvider.getUriForFile(this, "com.soltavia.apiarybook.fileprovider", file);
      // Show the share menu.
      Intent intent = new Intent();
      intent.setAction(Intent.ACTION_SEND);
      intent.setDataAndType(uri, "image/jpeg");
      // The receiving app gets read access to this one URI only through this flag.
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      intent.putExtra(Intent.EXTRA_STREAM, uri);
      startActivity(Intent.createChooser(intent, getText(R.string.share_to)));
    } else {
      Toast.makeText(HivesGraphActivity.this, getString(R.string.dialog_error), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Load the hives from the database with the selected sort values, then
   * display the chart.
   */
  private void updateChart() {
    try {
      // Load the beehives from the database.
      List<HiveRecord> hiveList = loadHives();
      // An empty list is the only case that clears the chart. If every hive is skipped below, the
      // chart is still drawn with no entries.
      if (hiveList.size() != 0) {
        List<BarEntry> chartData = new ArrayList<>();
        hiveNames = new ArrayList<>();
        int count = 0;
        for (HiveRecord hive : hiveList) {
          // Only an empty quality or the exact text "0" is skipped. A non-numeric quality makes
          // parseFloat throw, which lands in the outer catch and shows the error toast.
          if (!TextUtils.isEmpty(hive.getBeeStrength()) && !hive.getBeeStrength().equals("0")) { // Skip empty quality.
            chartData.add(new BarEntry(count, Float.parseFloat(hive.getBeeStrength())));
            hiveNames.add(hive.getHiveNo());
            // count only advances for plotted hives, so each bar's x index is its position in
            // hiveNames. For hives A=80, B empty and C=60, the bars sit at x=0 (A) and x=1 (C).
            count++;
          }
        }
        // The count shown is the number of plotted hives, not the number loaded.
        String text = getString(R.string.hives_graph_info) + " " + hiveNames.size();
        infoText.setText(text);
        // Create dataset with data.
        DataSet<BarEntry> dataSet = new BarDataSet(chartData, getString(R.string.hives_graph_label));
        dataSet.setColor(ContextCompat.getColor(this, R.color.brown));
        // Display the data.
        List dataSets = new ArrayList<>();
        dataSets.add(dataSet);
        BarData data = new BarData(dataSets);
        // Set a custom X axis with our labels.
        ValueFormatter xAxisFormatter = new ValueFormatter() {
          @Override
          public String getFormattedValue(float value) {
            String label;
            try {
              // An index outside hiveNames gives an empty label instead of an exception.
              label = hiveNames.get((int) value);
            } catch (Exception e) {
              Log.e("HivesGraphActivity", e.toString());
              label = "";
            }
            return label;
          }
        };
        XAxis xAxis = chart.getXAxis();
        xAxis.setGranularity(1.0F);
        xAxis.setValueFormatter(xAxisFormatter);
        // Update the chart.
        chart.setData(data);
        chart.animateY(3000, Easing.EaseInOutQuad);
      } else {
        // No data, clear the old chart.
        chart.setData(null);
        chart.invalidate();
        infoText.setText("");
        Toast.makeText(HivesGraphActivity.this, getString(R.string.beehives_graph_no_data), Toast.LENGTH_LONG).show();
      }
    } catch (Exception e) {
      Log.e("HivesGraphActivity", e.toString());
      Toast.makeText(HivesGraphActivity.this, getString(R.string.dialog_error), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Show the sort dialog.
   */
  private void showSortDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(HivesGraphActivity.this);
    builder.setTitle(R.string.dialog_sortby_title);
    builder.setIcon(R.drawable.ic_sort);
    builder.setItems(
        R.array.hive_sortby_titles,
        (dialog, which) -> onSortSelected(dialog, which)
    );
    builder.setNegativeButton(R.string.dialog_cancel, (dialog, id) -> dialog.dismiss());
    builder.create().show();
  }

  /**
   * Show selected bar's label in the text field.
   */
  @Override
  public void onValueSelected(Entry e, Highlight highlight) {
    // The index must match the position assigned in updateChart, so hiveNames and the chart data
    // have to be rebuilt together.
    String hiveName = hiveNames.get((int) e.getX());
    // The cast drops the fraction, so 72.9 displays as 72%.
    String quality = ((int) e.getY()) + "%";
    String value = hiveName + ": " + quality;
    infoText.setText(value);
  }

  /**
   * Clear the displayed label.
   */
  @Override
  public void onNothingSelected() {
    infoText.setText("");
  }

  /**
   * Called when starting activity.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    // Initialize activity.
    setContentView(R.layout.activity_hives_graph);
    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    // Initialize preferences.
    settings = new AppPreferences(this);

    // Get sort choices.
    sortTitles = getResources().getStringArray(R.array.hive_sortby_titles);
    sortValues = getResources().getStringArray(R.array.hive_sortby_values);

    // Find views.
    infoText = (TextView) findViewById(R.id.hives_graph_info);
    sortText = (TextView) findViewById(R.id.hives_graph_sort);
    chart = (BarChart) findViewById(R.id.hives_graph);

    // Set dialog handlers.
    infoText.setOnClickListener(this::onInfoClick);
    sortText.setOnClickListener(this::onSortClick);

    // Set on select listener.
    chart.setOnChartValueSelectedListener(this);

    // Set no data text.
    chart.setNoDataText(getString(R.string.beehives_graph_no_data));
    chart.setNoDataTextColor(ContextCompat.getColor(this, R.color.brown));

    // Initialize the description.
    Description description = new Description();
    description.setText("");
    description.setTextSize(16.0F);
    chart.setDescription(description);

    // Initialize the legend.
    chart.getLegend().setTextSize(16.0F);

    // The activity is ready, update the chart.
    sortColumn = settings.getHiveSortBy();
    // The screen always opens in descending order, whatever column is stored.
    sortOrder = "DESC";
    // The stored sort column must be one of sortValues. Otherwise indexOf returns -1 and the title
    // lookup throws.
    int index = Arrays.asList(sortValues).indexOf(sortColumn);
    sortText.setText(sortTitles[index]);
    updateChart();

  }

  /**
   * Initialize the options menu.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.hives_graph, menu);
    return true;
  }

  /**
   * Handle options menu selection.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    int id = item.getItemId();

    switch (id) {
      case R.id.action_print:
        printChart();
        return true;
      case R.id.action_share:
        shareChart();
        return true;
      case R.id.action_sort:
        showSortDialog();
        return true;
      case android.R.id.home:
        finish();
        return true;
    }

    return super.onOptionsItemSelected(item);
  }

}
