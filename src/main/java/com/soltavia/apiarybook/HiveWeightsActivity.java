/*
 * Shows the weight records of one hive as a list, where the hive id and number come from the
 * launching intent or from saved state. The list is reloaded from the database on every resume.
 * Tapping a row or the Add button opens the single-record screen with the hive identifiers, and
 * the menu can print the list as HTML, export and share it as CSV, show a tip, or open the graph
 * screen for the same hive. The `weights` field is shared state: loadWeights replaces it, and the
 * table, print and CSV builders all read whatever was last loaded.
 */
package com.soltavia.apiarybook;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.soltavia.apiarybook.adapter.HiveWeightAdapter;
import com.soltavia.apiarybook.database.ApiaryDatabase;
import com.soltavia.apiarybook.model2.WeightRecord;
import com.soltavia.apiarybook.util.CsvFileWriter;
import com.soltavia.apiarybook.util.FileSharer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HiveWeightsActivity extends AppCompatActivity {

    /**
     * Used as the database filter in loadWeights and passed on to every child screen as "hiveid".
     */
    private String hiveId;
    private String hiveNo;

    /**
     * Parallel arrays: unitTitles[i] is the display title for stored unit code unitValues[i], so
     * both resource arrays must keep the same length and order for the index lookups in the
     * builders.
     */
    private String[] unitTitles;
    private String[] unitValues;

    /**
     * Replaced as a whole by loadWeights rather than edited in place.
     */
    private List<WeightRecord> weights;
    private ListView listView;
    private ArrayAdapter<WeightRecord> weightAdapter;
    private TextView summaryView;
    private Button addButton;

    private AdapterView.OnItemClickListener itemClickListener =
            new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View itemClicked, int position, long id) {
                    // Any failure here, such as a null record or an item that is not a
                    // WeightRecord, is swallowed, so the tap simply does nothing.
                    try {
                        // Get the selected WeightRecord
                        WeightRecord selectedWeight =
                                (WeightRecord)listView.getItemAtPosition(position);

                        // Open the selected WeightRecord
                        Intent intent = new Intent(HiveWeightsActivity.this, HiveWeightActivity.class);
                        // The "id" extra selects an existing record; onAddClick sends the same
                        // hive extras without it.
                        intent.putExtra("id", selectedWeight.getId());
                        intent.putExtra("hiveid", hiveId);
                        intent.putExtra("hiveno", hiveNo);
                        startActivity(intent);

                    } catch (Exception ex) {
                        // Error: probably an invalid record, ignore
                    }
                }
            };

    // Get titles of table columns
    private String[] getColumnTitles() {
        // Column order must match the cell order built in buildTableRows, because the CSV rows are
        // paired with these titles by position.
        return new String[] {
                getString(R.string.hive_weight_date),        // 0
                getString(R.string.hive_weight_quantity),    // 1
                getString(R.string.hive_weight_unit),        // 2
                getString(R.string.hive_weight_description)  // 3
        };
    }

    // Create rows of cells to show in the weights table
    private List<List<String>> buildTableRows() {
        List<List<String>> rows = new ArrayList<List<String>>();

        // The list view allows indexOf to find a record's stored unit code among unitValues.
        List<String> values = Arrays.asList(unitValues);

        for (WeightRecord weight : weights)
        {
            List<String> cells = new ArrayList<String>();

            cells.add(weight.getWeightDate());     // 0
            cells.add(weight.getQuantity());       // 1
            // A unit code that is missing from unitValues gives -1 and an empty cell, so every row
            // keeps four cells; for example, a code found at index 0 shows unitTitles[0].
            int index = values.indexOf(weight.getUnit());
            cells.add((index != -1) ? unitTitles[index] : "");   // 2
            cells.add(weight.getDescription());    // 3

            rows.add(cells);
        }

        return rows;
    }

    // Create HTML code to print an hive weights table
    private String buildPrintHtml() {
        List<String> values = Arrays.asList(unitValues);
        // The bold heading is always added, so the result is never empty even with no weights;
        // printWeights therefore also checks weights.isEmpty().
        String html = "<b>" + getString(R.string.title_section_weights) + "</b><br/>";
        for (WeightRecord weight : weights) {
            html += "- ";
            html += getString(R.string.hive_weight_date) + ": " +
                    weight.getWeightDate() + "; ";
            html += getString(R.string.hive_weight_quantity) + ": " +
                    weight.getQuantity() + "; ";
            int index = values.indexOf(weight.getUnit());
            // Unlike the CSV table, an unknown unit drops the whole unit field here instead of
            // leaving it blank.
            if (index != -1) {
                html += getString(R.string.hive_weight_unit) + ": " +
                        unitTitles[index] + "; ";
            }
            html += getString(R.string.hive_weight_description) + ": " +
                    weight.getDescription() + "<br/>";
        }
        return html;
    }

    // Create a CSV file containing hive weights and share it
    private void exportCsv() {
        // Uses the weights as last loaded in onResume.
        File csvFile = CsvFileWriter.writeCsvFile(this, getReportTitle(), getColumnTitles(), buildTableRows());

        // csvFile is the created CSV file, or null
        if (csvFile != null) {
            FileSharer.shareFile(this, csvFile);
        } else {
            Toast.makeText(this, getString(R.string.dialog_error), Toast.LENGTH_LONG).show();
        }
    }

    // Get title of the CSV report
    private String getReportTitle() {
        return getString(R.string.hive_weights_title);
    }

    // Add an hive weight
    private void onAddClick(View view) {
        Intent intent = new Intent(HiveWeightsActivity.this, HiveWeightActivity.class);
        intent.putExtra("hiveid", hiveId);
        intent.putExtra("hiveno", hiveNo);
        startActivity(intent);
    }

    // Print hive weights
    private void printWeights() {
        try {
            // Since the HTML always holds the heading, whether anything is printed depends on the
            // weights list being non-empty.
            String html = buildPrintHtml();

            // Check if there are weights to print
            if (!weights.isEmpty() && !TextUtils.isEmpty(html)) {
                // Prepare printing
                Intent intent = new Intent(this, PrintActivity.class);
                intent.putExtra("html", html);
                startActivity(intent);
            } else {
                Toast.makeText(this, getString(R.string.hive_weights_zero), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
            // Error, show message
            Toast.makeText(this, getString(R.string.dialog_error), Toast.LENGTH_SHORT).show();
        }
    }

    // Load hive weights
    private void loadWeights() {
        // Load weights for the chosen hive in descending order (newest -> oldest)
        ApiaryDatabase database = new ApiaryDatabase(this);
        database.openDatabase();

        // All filters except the hive are null, and "DESC" puts the newest record at the top of
        // the list.
        weights = database.listHiveWeights(null, hiveId, null, null, null, "DESC");

        database.close();

        // Clearing first matters because this runs on every resume; without it, rows would be
        // duplicated each time the screen returns.
        weightAdapter.clear();
        for (WeightRecord rem : weights) {
            weightAdapter.add(rem);
        }

        // Update TextView with the number of weights
        String text = hiveNo + " - ";
        // For example, hive number "7" with 3 weights gives "7 - 3 " followed by the
        // hive_weights_no text, and with no weights it gives "7 - " followed by the zero message.
        text += weights.size() == 0 ? getString(R.string.hive_weights_zero)
                : weights.size() + " " + getString(R.string.hive_weights_no);
        summaryView.setText(text);
    }

    // Show weights help tip on demand
    private void showTipDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(R.string.hive_weights_title);
        alertDialogBuilder.setIcon(R.drawable.ic_weight);

        // Set tip layout
        LayoutInflater inflater = getLayoutInflater();
        // A null parent is passed because the dialog attaches the view itself, and the lint
        // warning for this is suppressed.
        @SuppressLint("InflateParams") View view = inflater.inflate(R.layout.dialog_tip, null);

        // Show tip text
        TextView tipText = (TextView) view.findViewById(R.id.tip_textView);
        tipText.setText(getText(R.string.hive_weights_tip));

        // Set view
        alertDialogBuilder.setView(view);

        // The only button on the dialog
        alertDialogBuilder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        // Create dialog
        AlertDialog dialog = alertDialogBuilder.create();

        // Show dialog
        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hive_weights);

        // Set ActionBar as SupportActionBar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Show home as up
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        // Intent values are read first, then overwritten by the saved state when the activity is
        // recreated, so the restored values win.
        hiveId = intent.getStringExtra("hiveid");
        hiveNo = intent.getStringExtra("hiveno");

        if (savedInstanceState != null) {
            hiveId = savedInstanceState.getString("hive_weights_hive_id_saved");
            hiveNo = savedInstanceState.getString("hive_weights_hive_no_saved");
        }

        // Read unit list titles and values from XML
        unitTitles = getResources().getStringArray(R.array.hive_weight_unit_titles);
        // Only unitValues is compared with stored records; unitTitles is used for display alone.
        unitValues = getResources().getStringArray(R.array.hive_weight_unit_values);

        // Get TextView for weights summary
        summaryView = (TextView) findViewById(R.id.hive_weights_zero);

        // Get Add button and add event listener
        addButton = (Button) findViewById(R.id.hive_weights_button_add);
        // The listener delegates to onAddClick, which opens a new record for this hive.
        addButton.setOnClickListener(view -> onAddClick(view));

        // Starts empty, so print or export chosen before the first onResume behaves as if there
        // were no weights.
        weights = new ArrayList<>();
        // The adapter holds its own copy of the rows, which loadWeights refills from the list.
        weightAdapter = new HiveWeightAdapter(this, R.layout.item_hive_weight);

        // Set up the ListView
        listView = (ListView) findViewById(R.id.hive_weights_listView);
        // The listener reads records back through listView, so it relies on the adapter set on the
        // next line.
        listView.setOnItemClickListener(itemClickListener);
        listView.setAdapter(weightAdapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.hive_weights, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled item returns true, and unmatched ids fall through to the superclass.
        int id = item.getItemId();

        // Action Tip
        if (id == R.id.action_tip) {
            showTipDialog();
            return true;
        }

        // Action Print
        if (id == R.id.action_print) {
            printWeights();
            return true;
        }

        // Action CSV Export
        if (id == R.id.action_csv_export) {
            // Export works from the same loaded list as the screen, so it matches what is
            // displayed.
            exportCsv();
            return true;
        }

        // Action Weights Graph
        if (id == R.id.action_weights_graph) {
            // Passes the same hive extras, so the graph screen shows this hive's combined chart
            // rather than all hives.
            Intent intent = new Intent(HiveWeightsActivity.this, HiveWeightsGraphActivity.class);
            intent.putExtra("hiveid", hiveId);
            intent.putExtra("hiveno", hiveNo);
            startActivity(intent);
            return true;
        }

        // The Up arrow simply finishes this activity.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloading here makes records added or edited in HiveWeightActivity appear after
        // returning.
        loadWeights();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys must match those read back in onCreate; they differ from the graph screen's
        // keys.
        outState.putString("hive_weights_hive_id_saved", hiveId);
        outState.putString("hive_weights_hive_no_saved", hiveNo);
        super.onSaveInstanceState(outState);
    }

}
