package com.soltavia.apiarybook;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.soltavia.apiarybook.adapter.TimelineAdapter;
import com.soltavia.apiarybook.database.ApiaryDatabase;
import com.soltavia.apiarybook.model2.ActionRecord;
import com.soltavia.apiarybook.model2.Feeding;
import com.soltavia.apiarybook.model2.HarvestRecord;
import com.soltavia.apiarybook.model2.HiveInspection;
import com.soltavia.apiarybook.model2.Note;
import com.soltavia.apiarybook.model2.Selection;
import com.soltavia.apiarybook.model2.Task;
import com.soltavia.apiarybook.model2.TreatmentRecord;
import com.soltavia.apiarybook.util.CsvFileWriter;
import com.soltavia.apiarybook.util.FileSharer;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Lists all other details linked to the current hive.
 */

public class HiveTimelineActivity extends AppCompatActivity {

    /**
     * Merged entries from all record types for the current hive. Cleared and rebuilt on each load,
     * and read by print and CSV export.
     */
    private List<Selection> items;
    private ArrayAdapter<Selection> adapter;

    private ListView listView;
    private TextView emptyTextView;
    private Button addButton;

    private String hiveId = null;
    private String hiveNo = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hive_timeline);

        //Instantiate toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Get action bar
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);

        // Get passed object
        Intent i = getIntent();
        hiveId = i.getStringExtra("hiveid");
        hiveNo = i.getStringExtra("hiveno");

        // Check saved state
        if (savedInstanceState != null) {
            // Get the saved values
            hiveId = savedInstanceState.getString("timeline_hive_id_saved");
            hiveNo = savedInstanceState.getString("timeline_hive_no_saved");
        }

        // Assign empty text view
        emptyTextView = (TextView) findViewById(R.id.timeline_zero);

        // Assign button
        addButton = (Button) findViewById(R.id.timeline_button_add);
        // Assign click listener
        addButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Show description
                showTimelineDescription(v);
            } // onClick
        });

        // Instantiate items list
        items = new ArrayList<Selection>();

        // Initialize adapter
        adapter = new TimelineAdapter(
                this, R.layout.item_timeline);

        // Assign list view
        listView = (ListView) findViewById(R.id.timeline_listView);
        // The adapter is created without the items list. loadTimeline fills it by copying each
        // entry after sorting.
        listView.setAdapter(adapter);

    }


    /**
     * Create options menu in the tool bar
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.hive_timeline, menu);
        return true;
    }


    /**
     * Reacts to choices made from the tool bar items
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_tip:

                // Show tip dialog
                showTipDialog();
                return true;

            case R.id.action_print:

                // Print timeline
                printTimeline();
                return true;

            case R.id.action_csv_export:

                // Export to CSV file
                exportCsv();
                return true;

            // The up arrow enabled in onCreate arrives here. Finishing returns to whichever screen
            // opened this one.
            case android.R.id.home:

                // Navigate up
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        } // Switch

    }


    // Populate the design controls
    @Override
    public void onResume() {

        // Reloading on every resume picks up records added, changed or deleted in other screens
        // while this one was in the background.
        super.onResume();

        // Load database items
        loadTimeline();

    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        // Keys must match those read back in onCreate.
        savedInstanceState.putString("timeline_hive_id_saved", hiveId);
        savedInstanceState.putString("timeline_hive_no_saved", hiveNo);

        super.onSaveInstanceState(savedInstanceState);

    } // onSaveInstanceState


    /**
     * Header order must match the column order in buildCsvRows: date first, then description.
     */
    private String[] getCsvHeaders() {
        String[] headers = {
                getString(R.string.dashboard_date),
                getString(R.string.item_description)
        };
        return headers;
    }

    /**
     * One row per item, in the order currently held in items, which is newest first after the last
     * load. With no items the row list is empty.
     */
    private java.util.List<java.util.List<String>> buildCsvRows() {
        java.util.List<java.util.List<String>> rows = new java.util.ArrayList<>();
        for (Selection item : items) {
            java.util.List<String> row = new java.util.ArrayList<>();
            row.add(item.getDetail());
            row.add(item.getTitle());
            rows.add(row);
        }
        return rows;
    }

    /**
     * Builds one "date: description" line per item, joined by <br/>, in the current sort order.
     * Returns an empty string when there are no items, and printTimeline treats that as nothing to
     * print.
     */
    private String buildPrintHtml() {
        String content = "";
        if (items.size() != 0) {
            for (Selection item : items) {
                content += item.getDetail() + ": " + item.getTitle() + "<br/>";
            }
        }
        return content;
    }

    /**
     * Turns a stored dd/MM/yyyy text date into a Date that is used only for sorting. Returns null
     * for an empty string or for text that does not parse, and the sort places such entries after
     * all dated items.
     */
    private Date parseDate(String dateAsText) {
        if (!dateAsText.equals("")) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
            try {
                return dateFormat.parse(dateAsText);
            } catch (ParseException ignored) {
            }
        }
        return null;
    }

    private void exportCsv() {
        // A null file means the CSV could not be written. Only then is the error toast shown
        // instead of the share sheet.
        File csv = CsvFileWriter.writeCsvFile(this, getExportTitle(), getCsvHeaders(), buildCsvRows());
        if (csv != null) {
            FileSharer.shareFile(this, csv);
        } else {
            Toast.makeText(this, getString(R.string.dialog_error), Toast.LENGTH_LONG).show();
        }
    }

    private String getExportTitle() {
        return getString(R.string.timeline_title);
    }

    /**
     * Handles click event on add button.
     */
    private void showTimelineDescription(View view) {

        // Show a message
        Toast tiplMsg = Toast.makeText(HiveTimelineActivity.this, getString(R.string.timeline_desc), Toast.LENGTH_SHORT);
        tiplMsg.show();

    } // showTimelineDescription


    /**
     * Prints the timeline contents.
     */
    private void printTimeline() {

        try {

            // Any exception while building the content or starting the print screen ends in the
            // error toast instead of a crash.
            String printContent = buildPrintHtml();

            // Check count
            if (!TextUtils.isEmpty(printContent)) {
                // Call print activity
                Intent intent = new Intent(this, PrintActivity.class);
                intent.putExtra("html", printContent);
                startActivity(intent);
            } else {
                // Show a message
                Toast.makeText(HiveTimelineActivity.this, getString(R.string.timeline_zero), Toast.LENGTH_SHORT).show();
            }

        } catch (Exception ex) {

            Toast.makeText(HiveTimelineActivity.this, getString(R.string.dialog_error), Toast.LENGTH_SHORT).show();

        } // Try


    }  // printTimeline


    /**
     * Loads up timeline from the database.
     */
    private void loadTimeline() {

        // Reset items before reloading
        items.clear();

        // Instantiate database access
        ApiaryDatabase db = new ApiaryDatabase(HiveTimelineActivity.this);
        // All seven queries run on one open connection, and the returned lists are read only after
        // close. Inspections, components, notes and feedings are requested in descending order,
        // but the final sort decides the displayed order either way.
        db.openDatabase();
        // Query hive inspections by hive
        List<HiveInspection> inspectRecords = db.listHiveInspections(hiveId, "DESC", null);
        // Query hive components by hive
        List<ActionRecord> actionRecords = db.listHiveComponents(hiveId, null, null, "DESC", null);
        // Query notes by hive
        List<Note> noteRecords = db.listNotes(null, hiveId, null, null, null, null, "DESC");
        // Query feedings by hive
        List<Feeding> feedingRecords = db.listFeedings(null, hiveId, null, null, null, null, null, "DESC");
        // Query treatments by hive
        List<TreatmentRecord> treatmentRecords = db.listTreatments(null, hiveId, null, null, null, null);
        // Query harvests by hive
        List<HarvestRecord> harvestRecords = db.listHarvests(null, hiveId, null, null, null, null);
        // Query tasks by hive
        List<Task> todoRecords = db.listTodos(null, hiveId, null, null, null, null, null, null);

        // Close database connection
        db.close();

        // Get objects from array
        for (HiveInspection inspectRecord : inspectRecords) {
            // Create custom object
            Selection selection = new Selection();
            // Assign values
            selection.setTitle(getString(R.string.hive_inspection_title) + " " + inspectRecord.getDescription());
            // The text date is kept as stored for display, printing and CSV, and the parsed Date
            // is used only for ordering. Every loop below follows the same pattern.
            selection.setDetail(inspectRecord.getInspectionDate());
            selection.setDate(parseDate(inspectRecord.getInspectionDate()));
            // Icon
            selection.setCount(R.drawable.ic_item_inspections);
            // Add to list
            items.add(selection);
        }

        // Get list of type item titles and values
        String[] typeItemTitles = getResources().getStringArray(R.array.hive_component_type_titles);
        // Titles and values are parallel arrays. The index of a stored value selects the title at
        // the same position, so both arrays must keep the same length and order.
        String[] typeItemValues = getResources().getStringArray(R.array.hive_component_type_values);

        // Get list of action item titles and values
        String[] actionItemTitles = getResources().getStringArray(R.array.hive_component_action_titles);
        String[] actionItemValues = getResources().getStringArray(R.array.hive_component_action_values);
        // Get lists
        List<String> typeItemValueList = Arrays.asList(typeItemValues);
        List<String> actionItemValueList = Arrays.asList(actionItemValues);

        // Get objects from array
        for (ActionRecord actionRecord : actionRecords) {
            // Create custom object
            Selection selection = new Selection();
            // Get title
            String title = "";
            // Show action
            int index = actionItemValueList.indexOf(actionRecord.getAction());
            // An action or component type not found among the values adds nothing. The description
            // can then hold only the type, only the action, or nothing.
            if (index != -1) {
                title += actionItemTitles[index];
            }
            // Show type
            index = typeItemValueList.indexOf(actionRecord.getType());
            if (index != -1) {
                title += " " + typeItemTitles[index] + " ";
            }
            // Assign values
            selection.setTitle(title);
            selection.setDetail(actionRecord.getActionDate());
            selection.setDate(parseDate(actionRecord.getActionDate()));
            // Icon
            selection.setCount(R.drawable.ic_item_frame);
            // Add to list
            items.add(selection);
        }

        // Get objects from array
        for (Note noteRecord : noteRecords) {
            // Create custom object
            Selection selection = new Selection();
            // Assign values
            selection.setTitle(getString(R.string.note_title) + " " + noteRecord.getTitle());
            selection.setDetail(noteRecord.getNoteDate());
            selection.setDate(parseDate(noteRecord.getNoteDate()));
            // Icon
            selection.setCount(R.drawable.ic_item_notes);
            // Add to list
            items.add(selection);
        }

        // Get list of type item titles and values
        String[] foodItemTitles = getResources().getStringArray(R.array.food_type_titles);
        String[] foodItemValues = getResources().getStringArray(R.array.food_type_values);
        // Get list of unit item titles and values
        String[] unitItemTitles = getResources().getStringArray(R.array.feeding_unit_titles);
        String[] unitItemValues = getResources().getStringArray(R.array.feeding_unit_values);
        // Get lists
        List<String> unitItemValueList = Arrays.asList(unitItemValues);
        List<String> foodItemValueList = Arrays.asList(foodItemValues);

        // Get objects from array
        for (Feeding feedingRecord : feedingRecords) {
            // Create custom object
            Selection selection = new Selection();
            // Get title
            String title = "";
            // Check food type
            int index = foodItemValueList.indexOf(feedingRecord.getFoodType());
            if (index != -1) {
                title += foodItemTitles[index] + " ";
            }
            // Quantity is appended as stored, even when the food type or unit is unknown. For
            // example, a known food, "2" and a known unit give "<food title> 2 <unit title>",
            // after the feeding title.
            title += feedingRecord.getQuantity();
            // Check unit
            index = unitItemValueList.indexOf(feedingRecord.getUnit());
            if (index != -1) {
                title += " " + unitItemTitles[index];
            }
            // Assign values
            selection.setTitle(getString(R.string.feeding_title) + " " + title);
            selection.setDetail(feedingRecord.getFeedingDate());
            selection.setDate(parseDate(feedingRecord.getFeedingDate()));
            // Icon
            selection.setCount(R.drawable.ic_item_feeding);
            // Add to list
            items.add(selection);
        }

        // Get objects from array
        for (TreatmentRecord treatmentRecord : treatmentRecords) {
            // Create custom object
            Selection selection = new Selection();
            // Assign values
            selection.setTitle(getString(R.string.treatment_title)
                    + " " + treatmentRecord.getProduct()
                    + " " + treatmentRecord.getDisease()
            );
            selection.setDetail(treatmentRecord.getTreatmentDate());
            selection.setDate(parseDate(treatmentRecord.getTreatmentDate()));
            // Icon
            selection.setCount(R.drawable.ic_item_treatments);
            // Add to list
            items.add(selection);
        }

        // Get objects from array
        for (HarvestRecord harvestRecord : harvestRecords) {
            // Create custom object
            Selection selection = new Selection();
            // Assign values
            selection.setTitle(getString(R.string.harvest_title) + " " + harvestRecord.getDescription());
            selection.setDetail(harvestRecord.getHarvestDate());
            selection.setDate(parseDate(harvestRecord.getHarvestDate()));
            // Icon
            selection.setCount(R.drawable.ic_item_harvests);
            // Add to list
            items.add(selection);
        }

        // Get objects from array
        for (Task todoRecord : todoRecords) {
            // Create custom object
            Selection selection = new Selection();
            // Assign values
            selection.setTitle(getString(R.string.todo_title) + " " + todoRecord.getDescription());
            selection.setDetail(todoRecord.getStartDate());
            selection.setDate(parseDate(todoRecord.getStartDate()));
            // Icon
            selection.setCount(R.drawable.ic_item_todolist);
            // Add to list
            items.add(selection);
        }

        // Sort item list, newest first
        Collections.sort(items, new Comparator<Selection>() {
            // Sorts newest first by parsed date. Items without a date come after all dated ones.
            // Collections.sort is stable, so equal items keep the order they were added in:
            // inspections, components, notes, feedings, treatments, harvests, then tasks.
            public int compare(Selection p1, Selection p2) {
                if (p1.getDate() != null && p2.getDate() != null) {
                    return p2.getDate().compareTo(p1.getDate());
                } else if (p1.getDate() == null && p2.getDate() == null) {
                    return 0;
                } else {
                    return p1.getDate() == null ? 1 : -1;
                }
            }
        }); // Sort

        // Clear
        adapter.clear();

        // Populate adapter with objects
        for (Selection selection : items) {
            adapter.add(selection);
        } // For

        // Check count
        String message = null;
        // The text view always shows a message: the empty-state text when there are no items,
        // otherwise the count. For example, 7 items give "7 " followed by the timeline_no string.
        if (items.size() == 0) {
            // Show empty message
            message = getString(R.string.timeline_zero);
        } else {
            // Show item count
            message = items.size() + " " + getString(R.string.timeline_no);
        }
        // Assign empty text view
        emptyTextView.setText(message);

    } // loadTimeline


/*---------------------------------------------------
 		Tip dialog
-----------------------------------------------------*/

    /*
     * Shows a tip about the timeline.
     */
    private void showTipDialog() {

        // Create a builder
        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(HiveTimelineActivity.this);
        dlgAlert.setTitle(R.string.timeline_title);
        // Show image
        dlgAlert.setIcon(R.drawable.ic_timeline);

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View view = getLayoutInflater().inflate(R.layout.dialog_tip, null);
        // Assign control
        TextView textView = (TextView) view.findViewById(R.id.tip_textView);
        // Assign text
        textView.setText(getString(R.string.timeline_hive_tip));
        dlgAlert.setView(view);

        // Add button to alert
        dlgAlert.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();

            } // onClick

        });

        // Show alert
        AlertDialog tipDialog = dlgAlert.create();

        tipDialog.show();

    }  // showTipDialog


} // HiveTimelineActivity
