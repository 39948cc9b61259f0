/*
 * Lists the harvests of one hive and lets the user open, add, search, print or export them. The
 * hive id and number come from the launching intent or from saved state. onResume reloads the list
 * from ApiaryDatabase each time the screen returns to the foreground, so changes made in
 * HarvestActivity appear. The search view stores searchQuery and reloads on every text change, and
 * collapsing it clears the filter. Print and CSV export both read the list from the latest load
 * and turn stored unit values into titles through the parallel unitValues and unitTitles arrays.
 */
package com.soltavia.apiarybook;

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
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.soltavia.apiarybook.adapter.HarvestAdapter;
import com.soltavia.apiarybook.database.ApiaryDatabase;
import com.soltavia.apiarybook.model2.HarvestRecord;
import com.soltavia.apiarybook.util.CsvFileWriter;
import com.soltavia.apiarybook.util.FileSharer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HarvestsActivity extends AppCompatActivity {

    private String hiveId;
    private String hiveNo;
    private String searchQuery;

    /**
     * Replaced on every reload; print and export read it, so they follow the active search filter.
     */
    private List<HarvestRecord> harvests;

    // Used to load harvests.
    private ListView listView;
    private Button addButton;
    private TextView zeroTextView;
    private ArrayAdapter<HarvestRecord> adapter;

    // Used for titling the harvest units.
    private String[] unitTitles;
    /**
     * Parallel to unitTitles: the index of a stored unit in this array selects its display title
     * there, so both arrays must share the same order.
     */
    private String[] unitValues;

    /**
     * The column order must match the order in which buildTableRows adds cells to each row.
     */
    private String[] getColumnHeaders(){
        return new String[]{
                getString(R.string.harvest_date),
                getString(R.string.harvest_quantity),
                getString(R.string.harvest_unit),
                getString(R.string.harvest_description)
        };
    }

    /**
     * Builds one row per harvest; for example, a unit found at index 1 shows unitTitles[1], while
     * an unknown unit leaves an empty cell so the columns stay aligned.
     */
    private List<List<String>> buildTableRows(){
        List<List<String>> rows = new ArrayList<>();

        List<String> values = Arrays.asList(unitValues);
        for (HarvestRecord record : harvests){
            List<String> row = new ArrayList<>();
            row.add(record.getHarvestDate());
            row.add(record.getQuantity());
            String title = "";
            int i = values.indexOf(record.getUnit());
            if (i != -1) title = unitTitles[i];
            row.add(title);
            row.add(record.getDescription());
            rows.add(row);
        }

        return rows;
    }

    /**
     * Builds one line per harvest; unlike the CSV rows, the unit part is left out entirely when
     * the stored unit is not in unitValues.
     */
    private String buildHtml(){
        // Returns harvests result set as a HTML string

        List<String> values = Arrays.asList(unitValues);
        String html = "<b>" + getString(R.string.title_section_harvests) + "</b><br/>";

        for (HarvestRecord record : harvests){
            html += "- " + getString(R.string.harvest_date)
                    + ": " + record.getHarvestDate() +  "; ";

            html += getString(R.string.harvest_quantity)
                    + ": " + record.getQuantity() +  "; ";

            int i = values.indexOf(record.getUnit());
            if (i != -1){
                html += getString(R.string.harvest_unit)
                        + ": " + unitTitles[i] +  "; ";
            }

            html += getString(R.string.harvest_description)
                    + ": " + record.getDescription() +  "<br/>";

        }

        return html;
    }

    /**
     * A null file from CsvFileWriter is treated as a failed write and reported with an error toast
     * instead of sharing.
     */
    private void exportCsv(){
        // Writes harvest data to a CSV file and shares it.

        File file = CsvFileWriter.writeCsvFile(
                this, getExportTitle(), getColumnHeaders(), buildTableRows());

        if (file != null)
            FileSharer.shareFile(this, file);
        else
            // File creation exception.
            Toast.makeText(this,
                    getString(R.string.dialog_error),
                    Toast.LENGTH_LONG).show();
    }

    private String getExportTitle(){
        // Returns list title for CSV export.
        return getString(R.string.harvests_title);
    }

    /**
     * No "id" extra is sent, so HarvestActivity opens in insert mode for this hive.
     */
    private void onAddClicked(View v) {
        Intent intent = new Intent(HarvestsActivity.this, HarvestActivity.class);
        intent.putExtra("hiveid", hiveId);
        intent.putExtra("hiveno", hiveNo);
        startActivity(intent);
    }

    // The on click listener for the list that opens the selected harvest.
    private AdapterView.OnItemClickListener itemClickListener =
            new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                    try {
                        // Get the selected harvest.
                        HarvestRecord harvest = (HarvestRecord) listView.getItemAtPosition(position);

                        // Open the harvest to edit.
                        Intent intent = new Intent(HarvestsActivity.this,
                                HarvestActivity.class);
                        // Passing the record id makes HarvestActivity load and edit this harvest,
                        // while the hive extras keep its header text.
                        intent.putExtra("id", harvest.getId());
                        intent.putExtra("hiveid", hiveId);
                        intent.putExtra("hiveno", hiveNo);
                        startActivity(intent);
                    } catch (Exception e) {
                    }
                }
            };

    /**
     * The HTML is built before the empty check; an empty list shows a toast instead of a preview,
     * and any exception shows the generic error toast.
     */
    private void printHarvests(){
        // Shows print preview
        try{
            String htmlString = buildHtml();

            if (!harvests.isEmpty()) {
                // Pass html output to print preview activity
                Intent i = new Intent(this, PrintActivity.class);
                i.putExtra("html", htmlString);
                startActivity(i);
            }else {
                Toast.makeText(HarvestsActivity.this,
                        getString(R.string.harvests_zero),
                        Toast.LENGTH_SHORT).show();
            }
        }catch (Exception e) {
            Toast.makeText(HarvestsActivity.this,
                    getString(R.string.dialog_error),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only the hive and the search text filter the query; the other filters are passed as null.
     */
    private void reloadHarvests() {
        // Load the harvest list.
        ApiaryDatabase db = new ApiaryDatabase(this);
        db.openDatabase();
        // Note that the search text could be null as passed.
        harvests = db.listHarvests(null, hiveId, searchQuery,
                null, null, null);

        db.close();

        String text;

        // Populate the list and set the count text.
        adapter.clear();
        // The adapter is cleared and refilled rather than replaced, so the ListView keeps the same
        // adapter instance.
        for (HarvestRecord h : harvests) {
            adapter.add(h);
        }

        // Sets the header text; for example, three harvests for hive "5" give "5 - 3" followed by
        // the harvests_no string.
        if (harvests.size() == 0) {
            text = hiveNo + " - "
                    + getString(R.string.harvests_zero);
        } else {
            text = hiveNo + " - " + harvests.size()
                    + " " + getString(R.string.harvests_no);
        }

        zeroTextView.setText(text);
    }

    private void showTip(){
        // Show dialog with class description (tips).
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(HarvestsActivity.this);
        alertDialog.setTitle(R.string.harvests_title);
        alertDialog.setIcon(R.drawable.ic_harvests);
        LayoutInflater inflater = getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.dialog_tip, null);
        TextView messageTextView = dialogLayout.findViewById(R.id.tip_textView);
        messageTextView.setText(getText(R.string.harvests_tip));
        alertDialog.setView(dialogLayout);
        alertDialog.setPositiveButton(R.string.button_ok,
                (dialog, button) -> dialog.dismiss());
        AlertDialog dialog = alertDialog.create();
        dialog.show();
    }

    @Override()
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_harvests);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        hiveId = intent.getStringExtra("hiveid");
        hiveNo = intent.getStringExtra("hiveno");

        // After recreation the saved hive values replace the intent extras.
        if (savedInstanceState != null){
            hiveId = savedInstanceState.getString("harvests_hive_id_saved");
            hiveNo = savedInstanceState.getString("harvests_hive_no_saved");
        }

        unitTitles =
                getResources().getStringArray(R.array.harvest_unit_titles);
        unitValues =
                getResources().getStringArray(R.array.harvest_unit_values);

        zeroTextView = findViewById(R.id.harvests_zero);

        addButton = findViewById(R.id.harvests_button_add);
        addButton.setOnClickListener(v -> {
            onAddClicked(v);
        });

        // Populate the list, which might be empty.
        harvests = new ArrayList<>();
        // harvests starts empty so the field is never null; the first real load happens in
        // onResume, which runs after onCreate.
        adapter = new HarvestAdapter(this,
                R.layout.item_harvest);
        listView = findViewById(R.id.harvests_listView);
        listView.setOnItemClickListener(itemClickListener);

        listView.setAdapter(adapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Add items to the action bar, which will appear if present.
        getMenuInflater().inflate(R.menu.harvests, menu);
        MenuItem searchButton = menu.findItem(R.id.action_search);

        SearchView searchView =
                (SearchView) menu.findItem(R.id.action_search).getActionView();
        // Filtering happens live as the user types, so submitting the query needs no extra work.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Every keystroke runs a new database query; returning false leaves the default
                // handling to the SearchView.
                searchQuery = s;
                reloadHarvests();
                return false;
            }
        });

        // Returning true from both callbacks lets the search item expand and collapse normally.
        searchButton.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Clearing the query on collapse brings back the full, unfiltered list for the
                // hive.
                searchQuery = null;
                reloadHarvests();
                return true;
            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The options menu has tip, print and CSV menus.

        int id = item.getItemId();

        // The home (up) button finishes this activity; other items fall through to the superclass.
        switch (id){
            case R.id.action_tip:
                showTip();
                return true;
            case R.id.action_print:
                printHarvests();
                return true;
            case R.id.action_csv_export:
                exportCsv();
                return true;
            case android.R.id.home:
                finish();
                return true;
            default:
                // For any other menu item return super event
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Reloading here means records added, edited or deleted in HarvestActivity appear as soon as
     * the user returns to this list.
     */
    @Override
    public void onResume() {
        super.onResume();
        reloadHarvests();
    }

    /**
     * These keys must match the ones read back in onCreate; the search text is not saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("harvests_hive_id_saved", hiveId);
        outState.putString("harvests_hive_no_saved", hiveNo);
        super.onSaveInstanceState(outState);
    }
}
