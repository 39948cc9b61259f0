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
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.print.PrintHelper;

import com.soltavia.apiarybook.database.ApiaryDatabase;
import com.soltavia.apiarybook.model2.FinancialEntry;
import com.soltavia.apiarybook.util.AppPreferences;
import com.soltavia.apiarybook.util.DateUtils2;
import com.soltavia.apiarybook.util.DecimalFormatter;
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
import java.util.List;

/**
 * Bar chart of the current apiary's income and expense entries for the date range chosen in the
 * spinner, with totals and profit shown below it. Tapping a bar shows its date and description,
 * and tapping the info text clears it.
 */
public class FinancialsGraphActivity extends AppCompatActivity implements OnChartValueSelectedListener {
    private BarChart mChart;
    private TextView incomeText;
    private TextView expenseText;
    private TextView profitText;
    private TextView infoText;
    private Spinner filterSpinner;
    private List<FinancialEntry> financials;
    private ArrayList<String> xLabels;
    private List<FinancialEntry> xFinancials;
    private String[] filterValues;
    private String[] typeValues;
    private AppPreferences userSession = null;

    /**
     * Rebuilds the chart and the totals from the database. Any exception skips the rest of the
     * update, for example an amount that Float.parseFloat cannot read. The exception is logged and
     * an error toast is shown.
     */
    private void loadChartData() {
        try {

            //Fetch the financial entries for this apiary and the selected date filter
            financials = queryFinancials();

            //Check for data from the database
            if (financials.size() != 0) {

                //Set up the bar graph dataset and x-axis label list
                List dataSets = new ArrayList<>();
                xLabels = new ArrayList<>();
                xFinancials = new ArrayList<>();
                ArrayList<BarEntry> positiveValues = new ArrayList<>();
                ArrayList<BarEntry> negativeValues = new ArrayList<>();
                //totals
                float totalIncome = 0;
                float totalExpense = 0;

                //Add all the financial entry amounts and dates to the dataset
                //with corresponding x-axis labels
                int m = 0; //count all records to set graph x-axis index
                // The counter m is shared by both sets, so income and expense bars sit side by
                // side in query order (date ascending) rather than in two groups. Each bar's x
                // position is meant to be its index into xLabels. Entries with an empty amount get
                // no bar and no label.
                for (FinancialEntry financial : financials) {
                    //only entries with an amount
                    if (!TextUtils.isEmpty(financial.getAmount())) {

                        //separate the income and expense entries
                        //income -> chart bars in green
                        //expense -> chart bars in purple
                        if (financial.getType().equals(typeValues[0])) {
                            //add the amount to total income
                            totalIncome += Float.parseFloat(financial.getAmount());
                            //add the amount to the income list
                            positiveValues.add(new BarEntry(m, Float.parseFloat(financial.getAmount())));
                            m++;
                        }

                        // An entry whose type matches neither value still adds a label but no bar.
                        // xLabels and the bar positions line up only while every entry with an
                        // amount is one of the two types.
                        if (financial.getType().equals(typeValues[1])) {
                            //add the amount to total expense
                            totalExpense += Float.parseFloat(financial.getAmount());
                            //add the amount to the expense list
                            negativeValues.add(new BarEntry(m, Float.parseFloat(financial.getAmount())));
                            m++;
                        }

                        //add the financial date to the x-axis label list
                        xLabels.add(financial.getFinancialDate());
                        xFinancials.add(financial);
                    }

                }

                //add the lists of income and expense values to the dataset
                //the bars will be drawn in the order they are added to the dataset
                BarDataSet set1;
                // A set is added only if it has bars, so a range with only expenses draws a single
                // set. If no entry has an amount, dataSets stays empty and all three totals show
                // 0.
                if (positiveValues.size() != 0) {
                    set1 = new BarDataSet(positiveValues, getString(R.string.financial_income));
                    set1.setColor(ContextCompat.getColor(this, R.color.green));
                    dataSets.add(set1);
                }

                if (negativeValues.size() != 0) {
                    set1 = new BarDataSet(negativeValues, getString(R.string.financial_expense));
                    set1.setColor(ContextCompat.getColor(this, R.color.purple));
                    dataSets.add(set1);
                }

                //custom value formatter for the x-axis labels
                ValueFormatter xFormatter = new ValueFormatter() {
                    @Override
                    public String getFormattedValue(float value) {
                        String month;
                        try {
                            // The float position is truncated to an index. Any position outside
                            // xLabels gives an empty label instead of an exception.
                            month = xLabels.get((int) value);

                        } catch (Exception e) {
                            Log.e("FinancialsGraphActivity", e.toString());
                            month = "";
                        }
                        return month;
                    }
                };

                XAxis xAxis = mChart.getXAxis();
                //fixed interval of 1
                xAxis.setGranularity(1f);
                //set maximum labels to 5
                xAxis.setLabelCount(5);
                //set the custom date formatter for the x-axis
                xAxis.setValueFormatter(xFormatter);

                //Create the bar data from the datasets
                BarData data = new BarData(dataSets);


                //Draw the chart with the graph dataset
                mChart.setData(data);
                //highlight non selected for initial display
                mChart.highlightValues(null);
                //redraw the chart
                mChart.invalidate();

                //Display the totals for the selected filter
                incomeText.setText(DecimalFormatter.format(totalIncome));
                expenseText.setText(DecimalFormatter.format(totalExpense));
                // For example, income 120.5 and expense 30 give profit 90.5. A loss shows as a
                // negative profit.
                profitText.setText(DecimalFormatter.format(totalIncome - totalExpense));

            } else {
                //no data selected, clear values for display
                //Clear the chart and redraw
                mChart.setData(null);
                //highlight non selected for initial display
                mChart.highlightValues(null);
                //redraw the chart
                mChart.invalidate();
                //Clear the totals for display
                incomeText.setText("");
                expenseText.setText("");
                profitText.setText("");
                infoText.setText("");

                // Shown every time the chosen filter returns no entries.
                Toast.makeText(this, getString(R.string.financials_graph_no_data), Toast.LENGTH_LONG).show();
            }

        } catch (Exception e) {
            Log.e("FinancialsGraphActivity", e.toString());
            Toast.makeText(this, getString(R.string.dialog_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Click handler for the info text that clears the shown entry detail. The view parameter is
     * unused but is required by the listener signature.
     */
    private void clearHighlight(View view) {

        infoText.setText("");
        mChart.highlightValues(null);

    }

    /**
     * PrintHelper.systemSupportsPrint is false before Android KitKat, and the toast covers that
     * case.
     */
    private void printChart() {
        if (PrintHelper.systemSupportsPrint()) {

            Bitmap bitmap = mChart.getChartBitmap();

            PrintHelper printHelper = new PrintHelper(this);
            printHelper.setScaleMode(PrintHelper.SCALE_MODE_FIT);
            printHelper.printBitmap(this.getString(R.string.title_activity_financial), bitmap);
        } else {
            Toast.makeText(this, getString(R.string.print_kitkat), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Maps the spinner's filter key to a date range. "Lifetime" and any unmatched key leave both
     * dates null, which the query treats as no date limit. The "ASC" order is what gives the chart
     * its left-to-right date order.
     */
    private List<FinancialEntry> queryFinancials() {

        String apiaryId = userSession.getCurrentApiaryId();
        String startFilterDate = null;
        String endFilterDate = null;

        // The selected position indexes filterValues, so the array must list its keys in the same
        // order as the spinner items.
        String dateFilter = filterValues[filterSpinner.getSelectedItemPosition()];
        switch (dateFilter) {
            case "PreviousYear":
                startFilterDate = DateUtils2.getFirstDayOfPreviousYear();
                endFilterDate = DateUtils2.getLastDayOfPreviousYear();
                break;

            case "Lifetime":
                //no date limits
                break;

            case "CurrentYear":
                startFilterDate = DateUtils2.getFirstDayOfYear();
                endFilterDate = DateUtils2.getLastDayOfYear();
                break;

        }

        // A new database connection is opened and closed on every query.
        ApiaryDatabase db = new ApiaryDatabase(this);
        db.openDatabase();

        //Input may be null for filters (ie all)
        List<FinancialEntry> queryFinancials = db.listFinancials(
                apiaryId,
                null,
                null,
                startFilterDate,
                endFilterDate,
                null,
                "ASC");

        db.close();

        return queryFinancials;

    }

    /**
     * Writes the chart as a JPEG at quality 100 to one fixed cache file, so each share overwrites
     * the last one. Returns null if the directory cannot be made or the write throws, and
     * shareChart treats null as a failed share.
     */
    private File saveChartBitmap(Bitmap chartBitmap) {
        //cache sub-directory for the chart image
        String appDirectoryName = "graph";
        //bitmap file name
        String chartFilename = "financialgraph.jpg";

        //Look for a directory in the app cache location
        File imageRoot = new File(this.getCacheDir(), appDirectoryName);

        //Create the directory if it does not exist, stop if this fails
        if (!imageRoot.exists()) {
            if (!imageRoot.mkdirs()) {
                Log.d("FinancialsGraphActivity", "failed to create directory");
                return null;
            }
        }

        //Path for the new image file, root folder/fileName
        String imageFullPath = imageRoot.getPath() + File.separator + chartFilename;
        //Create the new file in the root folder
        File bitmapFile = new File(imageFullPath);
        //Save the bitmap to the root folder
        try (FileOutputStream fos = new FileOutputStream(bitmapFile)) {
            chartBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
            return bitmapFile;
        } catch (Exception e) {
            //the file could not be written
        }
        return null;
    }

    private void shareChart() {

        // The authority string below must match the FileProvider declared for the app, and that
        // provider's paths must cover the cache "graph" directory, or getUriForFile throws.
        Bitmap bitmap = mChart.getChartBitmap();

        //Save the chart to storage
        File imageFile = saveChartBitmap(bitmap);

        //Share only if the image was successfully saved to file
        if (imageFile != null) {

            //Use support library FileProvider to get a content URI
            Uri contentUri = FileProvider.getUriForFile(
                    this,
                    "com.soltavia.apiarybook.fileprovider",
                    imageFile);

            //Set up the implicit intent with action, data
            //and optional extras
            Intent shareIntent = new Intent();

            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setDataAndType(contentUri, "image/jpeg");
            // The read grant lets the chosen app open the content URI without needing storage
            // permission.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
            //start the implicit intent
            startActivity(Intent.createChooser(shareIntent, getText(R.string.share_to)));
        } else {
            Toast.makeText(this, getString(R.string.dialog_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The same index reads both xLabels and xFinancials, which hold only the entries that got a
     * bar.
     */
    @Override
    public void onValueSelected(Entry e, Highlight h) {

        //x-axis label
        //description
        String info =
                xLabels.get((int) e.getX()) +
                        ":  " +
                        xFinancials.get((int) e.getX()).getDescription();

        infoText.setText(info);

    }

    @Override
    public void onNothingSelected() {
        infoText.setText("");
    }

    /**
     * filterValues and typeValues are loaded before the spinner can deliver a selection, since
     * loadChartData reads both. typeValues needs at least two items, income first and expense
     * second.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_financials_graph);

        // Set the support action bar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        userSession = new AppPreferences(this);

        //String array resource for the date filter
        filterValues = getResources().getStringArray(R.array.graph_filter_values);
        typeValues = getResources().getStringArray(R.array.financial_type_values);

        incomeText = findViewById(R.id.financials_graph_income);
        expenseText = findViewById(R.id.financials_graph_expense);
        profitText = findViewById(R.id.financials_graph_profit);

        mChart = findViewById(R.id.financials_graph);

        mChart.setOnChartValueSelectedListener(this);
        mChart.setNoDataText(getString(R.string.financials_graph_no_data));
        mChart.setNoDataTextColor(ContextCompat.getColor(this, R.color.brown));

        //Chart description text field
        Description description = new Description();
        //for no default description text
        description.setText("");
        description.setTextSize(16f);
        mChart.setDescription(description);
        //Chart legend text
        mChart.getLegend().setTextSize(16f);

        //Spinner for the date filter
        filterSpinner = findViewById(R.id.financials_spinner);
        // Also fires for the spinner's initial selection. This is the only caller of
        // loadChartData, so the first chart is drawn from here.
        filterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                //Clear the selected entry info
                infoText.setText("");
                //highlight non selected to clear an old selection
                mChart.highlightValues(null);
                //Plot the values for the selected filtered dates
                loadChartData();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        //Display details of the selected entry
        infoText = findViewById(R.id.financials_graph_info);
        // infoText is assigned after the spinner listener is registered. The listener reads it, so
        // it must be set before the first selection is delivered.
        infoText.setOnClickListener(this::clearHighlight);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.financials_graph, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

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
}
