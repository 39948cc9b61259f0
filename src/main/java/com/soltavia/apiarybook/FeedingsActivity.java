/*
 * Lists the feedings of one hive, passed as "hiveid" and "hiveno", and offers a food type filter,
 * text search, a graph, printing and CSV export. refreshList is the single loader: it queries
 * ApiaryDatabase with the current searchQuery and selectedFoodType, refills the adapter and
 * rewrites the summary text. The feedings field it fills is shared by the CSV and HTML builders,
 * so exports reflect the filtered and searched list on screen. onResume calls refreshList, so
 * records added, edited or deleted in FeedingActivity appear on return.
 */
package com.soltavia.apiarybook;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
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

import com.soltavia.apiarybook.adapter.FeedingAdapter;
import com.soltavia.apiarybook.database.ApiaryDatabase;
import com.soltavia.apiarybook.model2.Feeding;
import com.soltavia.apiarybook.util.CsvFileWriter;
import com.soltavia.apiarybook.util.FileSharer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FeedingsActivity
        extends AppCompatActivity {

    private Button addButton;
    private TextView emptyStateText;
    private ListView feedingsListView;
    private String hiveId;
    private String hiveNo;
    /**
     * Each titles array runs parallel to its values array: the index of a stored code in the
     * values array selects its display title.
     */
    private String[] foodTypeTitles;
    private String[] foodTypeValues;
    private String[] feedingTypeTitles;
    private String[] feedingTypeValues;
    private String[] unitTitles;
    private String[] unitValues;
    /**
     * Filled only by refreshList. Clicks read the Feeding back from it by position.
     */
    private ArrayAdapter<Feeding> feedingAdapter;
    private List<Feeding> feedings;
    /**
     * Null means no food type filter. It is set from the filter dialog and cleared by the "all"
     * menu item.
     */
    private String selectedFoodType;
    /**
     * Current search text. It is null when the search view is collapsed.
     */
    private String searchQuery;

    /**
     * Ten headers whose order must match the cells appended in buildCsvRows.
     */
    private String[] getColumnHeaders() {
        return new String[]{
                getString(R.string.feeding_date),
                getString(R.string.feeding_type),
                getString(R.string.feeding_food_type),
                getString(R.string.feeding_food_type_other),
                getString(R.string.feeding_product),
                getString(R.string.feeding_producer),
                getString(R.string.feeding_quantity),
                getString(R.string.feeding_unit),
                getString(R.string.feeding_description),
                getString(R.string.hive_title)
        };
    }

    /**
     * One row per loaded feeding, in header order. Stored codes are turned into titles through the
     * parallel arrays, and an unknown code becomes an empty cell, so every row keeps ten columns.
     * The hive column repeats hiveNo, since the list holds one hive only.
     */
    private List<List<String>> buildCsvRows() {
        List<List<String>> rows = new ArrayList<>();
        List<String> feedingTypeValuesList = Arrays.asList(feedingTypeValues);
        List<String> foodTypeValuesList = Arrays.asList(foodTypeValues);
        List<String> unitValuesList = Arrays.asList(unitValues);
        for (Feeding f : feedings) {
            List<String> row = new ArrayList<>();
            row.add(f.getFeedingDate());
            int index = feedingTypeValuesList.indexOf(f.getFeedingType());
            row.add(index != -1 ? feedingTypeTitles[index] : "");
            index = foodTypeValuesList.indexOf(f.getFoodType());
            row.add(index != -1 ? foodTypeTitles[index] : "");
            row.add(f.getFoodTypeOther());
            row.add(f.getProduct());
            row.add(f.getProducer());
            row.add(f.getQuantity());
            index = unitValuesList.indexOf(f.getUnit());
            row.add(index != -1 ? unitTitles[index] : "");
            row.add(f.getDescription());
            row.add(hiveNo);
            rows.add(row);
        }
        return rows;
    }

    private String getFeedingsTitle() {
        return getString(R.string.feedings_title);
    }

    /**
     * Builds HTML with a bold section title and one "- " line per feeding ending in <br/>. Unlike
     * the CSV, a type, food type or unit whose code is not found is left out entirely, and the
     * hive is not included.
     */
    private String buildHtmlReport() {
        List<String> feedingTypeValuesList = Arrays.asList(feedingTypeValues);
        List<String> foodTypeValuesList = Arrays.asList(foodTypeValues);
        List<String> unitValuesList = Arrays.asList(unitValues);
        String content = "<b>" + getString(R.string.title_section_feedings) + "</b><br/>";
        for (Feeding f : feedings) {
            content += "- ";
            content += getString(R.string.feeding_date) + ": " + f.getFeedingDate() + "; ";
            int index = feedingTypeValuesList.indexOf(f.getFeedingType());
            if (index != -1) {
                content += getString(R.string.feeding_type) + ": " +
                        feedingTypeTitles[index] + "; ";
            }
            index = foodTypeValuesList.indexOf(f.getFoodType());
            if (index != -1) {
                content += getString(R.string.feeding_food_type) + ": " +
                        foodTypeTitles[index] + "; ";
            }
            content += getString(R.string.feeding_food_type_other) + ": " +
                    f.getFoodTypeOther() + "; ";
            content += getString(R.string.feeding_product) + ": " +
                    f.getProduct() + "; ";
            content += getString(R.string.feeding_producer) + ": " +
                    f.getProducer() + "; ";
            content += getString(R.string.feeding_quantity) + ": " +
                    f.getQuantity() + "; ";
            index = unitValuesList.indexOf(f.getUnit());
            if (index != -1) {
                content += getString(R.string.feeding_unit) + ": " +
                        unitTitles[index] + "; ";
            }
            content += getString(R.string.feeding_description) + ": " +
                    f.getDescription() + "<br/>";
        }
        return content;
    }

    /**
     * CsvFileWriter returns null when it produced no file, and then only an error toast is shown.
     */
    private void exportCsv() {
        File file = CsvFileWriter.writeCsvFile(
                this, getFeedingsTitle(), getColumnHeaders(), buildCsvRows());
        if (file != null) {
            FileSharer.shareFile(this, file);
        }
        else {
            Toast.makeText(this, getString(R.string.dialog_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens the form without an "id" extra, so FeedingActivity creates a new record for this hive.
     */
    private void onAddClicked(View view) {
        Intent intent = new Intent(this, FeedingActivity.class);
        intent.putExtra("hiveid", hiveId);
        intent.putExtra("hiveno", hiveNo);
        startActivity(intent);
    }

    /**
     * id is the position of the tapped title. It indexes food_type_values because that array is in
     * the same order as food_type_titles.
     */
    private void onFoodTypeSelected(String[] values, DialogInterface dialog, int id) {
        selectedFoodType = values[id];
        refreshList();
    }

    /**
     * The report is built even for an empty list, but PrintActivity is started only when feedings
     * is not empty. Any exception while building or starting it produces an error toast.
     */
    private void printFeedings() {
        try {
            String content = buildHtmlReport();
            if (!feedings.isEmpty()) {
                Intent intent = new Intent(this, PrintActivity.class);
                intent.putExtra("html", content);
                startActivity(intent);
            }
            else {
                Toast.makeText(this, getString(R.string.feedings_zero), Toast.LENGTH_SHORT).show();
            }
        }
        catch (Exception e) {
            Toast.makeText(this, getString(R.string.dialog_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Queries by hive, search text and selected food type, with "DESC", and replaces the adapter's
     * contents with the result.
     */
    private void refreshList() {
        ApiaryDatabase db = new ApiaryDatabase(this);
        db.openDatabase();
        feedings = db.listFeedings(null, hiveId, searchQuery,
                selectedFoodType, null, null, null, "DESC");
        db.close();
        feedingAdapter.clear();
        for (Feeding f : feedings) {
            feedingAdapter.add(f);
        }
        // The summary starts with the hive number and adds the filtered food type's title when the
        // code is known. Example with a filter whose title is "Syrup", hive "3" and 2 rows: "3 -
        // Syrup - 2 " followed by feedings_no.
        String emptyText = hiveNo + " - ";
        if (selectedFoodType != null) {
            int index = Arrays.asList(foodTypeValues).indexOf(selectedFoodType);
            if (index != -1) {
                emptyText += foodTypeTitles[index] + " - ";
            }
        }
        emptyText += (feedings.size() == 0) ? getString(R.string.feedings_zero) :
                feedings.size() + " " + getString(R.string.feedings_no);
        // Only while a food type is filtered, quantities are summed as floats, skipping empty
        // ones. For quantities "2.5", "" and "1", the total is 3.5 and a line with feeding_total
        // ": 3.5" is appended. A total of zero adds no line.
        if (selectedFoodType != null) {
            float total = 0f;
            for (Feeding feeding2 : feedings) {
                if (!TextUtils.isEmpty(feeding2.getQuantity())) {
                    total += Float.parseFloat(feeding2.getQuantity());
                }
            }
            if (total != 0) {
                emptyText += "\n" + getString(R.string.feeding_total) +
                        ": " + total;
            }
        }
        emptyStateText.setText(emptyText);
    }

    /**
     * The dialog lists food_type_titles, and the values array passed along turns the chosen
     * position back into a stored code.
     */
    private void showFoodTypeFilter() {
        String[] values = getResources().getStringArray(R.array.food_type_values);
        // Build an alert dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_food_type_title);
        builder.setIcon(R.drawable.ic_feeding);
        builder.setItems(R.array.food_type_titles,
                (dialog, id) -> onFoodTypeSelected(values, dialog, id));
        builder.setNegativeButton(R.string.dialog_cancel, (dialog, id) -> dialog.dismiss());
        // Create and show the AlertDialog
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void openGraph() {
        Intent intent = new Intent(this, FeedingsGraphActivity.class);
        intent.putExtra("hiveid", hiveId);
        intent.putExtra("hiveno", hiveNo);
        startActivity(intent);
    }

    private void showTip() {
        // Build an alert dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.feedings_title);
        builder.setIcon(R.drawable.ic_feeding);
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View layout = getLayoutInflater().inflate(R.layout.dialog_tip, null);
        TextView tip = layout.findViewById(R.id.tip_textView);
        tip.setText(getText(R.string.feedings_tip));
        builder.setView(layout);
        builder.setPositiveButton(R.string.button_ok, (dialog, id) -> dialog.dismiss());
        // Create and show the AlertDialog
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Opens the tapped record in FeedingActivity with its id, so the form edits that record, along
     * with the hive extras it shows and saves.
     */
    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> l, View v, int position, long id) {
            try {
                Feeding feeding = (Feeding) feedingsListView.getItemAtPosition(position);
                Intent intent = new Intent(FeedingsActivity.this, FeedingActivity.class);
                String feedingId = feeding.getId();
                intent.putExtra("id", feedingId);
                intent.putExtra("hiveid", hiveId);
                intent.putExtra("hiveno", hiveNo);
                // Start the new activity
                startActivity(intent);
            } catch (Exception ex) {
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedings);

        // Toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        hiveId = intent.getStringExtra("hiveid");
        hiveNo = intent.getStringExtra("hiveno");

        // Saved values replace the intent extras after recreation. The filter and search text are
        // not saved, so they start empty again.
        if (savedInstanceState != null) {
            hiveId = savedInstanceState.getString("feedings_hive_id_saved");
            hiveNo = savedInstanceState.getString("feedings_hive_no_saved");
        }

        foodTypeTitles = getResources().getStringArray(R.array.food_type_titles);
        foodTypeValues = getResources().getStringArray(R.array.food_type_values);
        feedingTypeTitles = getResources().getStringArray(R.array.feeding_type_titles);
        feedingTypeValues = getResources().getStringArray(R.array.feeding_type_values);
        unitTitles = getResources().getStringArray(R.array.feeding_unit_titles);
        unitValues = getResources().getStringArray(R.array.feeding_unit_values);

        emptyStateText = findViewById(R.id.feedings_zero);

        addButton = findViewById(R.id.feedings_button_add);
        addButton.setOnClickListener(view -> onAddClicked(view));

        // Starts as an empty list so the field is never null before the first refreshList from
        // onResume.
        feedings = new ArrayList<>();
        feedingAdapter = new FeedingAdapter(this, R.layout.item_feeding);
        feedingsListView = findViewById(R.id.feedings_listView);
        feedingsListView.setOnItemClickListener(onItemClickListener);
        feedingsListView.setAdapter(feedingAdapter);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.feedings, menu);
        // Graph menu option
        MenuItem menuItem = menu.findItem(R.id.action_graph);
        // The graph item is made visible here.
        menuItem.setVisible(true);
        // Search menu option configuration
        MenuItem item = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return true;
            }
            @Override
            public boolean onQueryTextChange(String newText) {
                // Every text change reloads the list with the new query, so results follow typing.
                // Submit is consumed and needs no extra work.
                searchQuery = newText;
                refreshList();
                return false;
            }
        });
        item.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                return true;
            }
            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                // Collapsing the search view drops the query and reloads the unsearched list.
                searchQuery = null;
                refreshList();
                return true;
            }
        });
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();

        // Clears only the food type filter. Any active search text still applies.
        if (id == R.id.action_feedings_all) {
            selectedFoodType = null;
            refreshList();
            return true;
        }
        if (id == R.id.action_feedings_food_type) {
            showFoodTypeFilter();
            return true;
        }
        if (id == R.id.action_tip) {
            showTip();
            return true;
        }
        if (id == R.id.action_print) {
            printFeedings();
            return true;
        }
        if (id == R.id.action_csv_export) {
            exportCsv();
            return true;
        }
        if (id == R.id.action_graph) {
            openGraph();
            return true;
        }
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every return to the foreground, so records changed in FeedingActivity show
        // up.
        refreshList();
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the hive identity is kept across recreation, matching the keys onCreate reads.
        outState.putString("feedings_hive_id_saved", hiveId);
        outState.putString("feedings_hive_no_saved", hiveNo);
        super.onSaveInstanceState(outState);
    }
}
