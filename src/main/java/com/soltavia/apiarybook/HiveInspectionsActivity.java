/*
 * Shows the inspections recorded for one hive in a list. The list is reloaded from the database
 * each time the activity resumes. From the list the user can open an inspection for editing, add a
 * new one, open a graph, print an HTML report, or export and share a CSV file. The hive id and
 * number come from intent extras, or from saved state after recreation, and are passed on to each
 * activity started from here. The CSV and report builders both walk the list filled by
 * loadInspections and turn stored codes into display titles. A tip dialog appears on create until
 * the user acknowledges it with OK.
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
import androidx.appcompat.widget.Toolbar;

import com.soltavia.apiarybook.adapter.HiveInspectionAdapter;
import com.soltavia.apiarybook.database.ApiaryDatabase;
import com.soltavia.apiarybook.model2.HiveInspection;
import com.soltavia.apiarybook.util.AppPreferences;
import com.soltavia.apiarybook.util.CsvFileWriter;
import com.soltavia.apiarybook.util.FileSharer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Hive inspections list.
 */
public class HiveInspectionsActivity extends AppCompatActivity
{

    /**
     * Inspections of the current hive. It starts empty in onCreate, is replaced on every resume,
     * and is read by the CSV and report builders.
     */
    private List<HiveInspection> inspections;
    /**
     * Backs the list view. It is cleared and refilled with the same objects held in inspections,
     * so list positions match that list.
     */
    private ArrayAdapter<HiveInspection> adapter;
    /**
     * Database key of the hive. It is used for the inspection query and passed to other activities
     * as the "hiveid" extra.
     */
    private String hiveId;
    /**
     * Hive number shown to the user. It is used in the count text, as the first CSV column and
     * report field, and as the "hiveno" extra.
     */
    private String hiveNo;
    /**
     * Created in onCreate. It records whether the tip has been acknowledged, which decides if the
     * tip dialog opens on create.
     */
    private AppPreferences tipPreferences = null;
    private Button addButton;
    private ListView listView;
    /**
     * Shows the hive number followed by either the inspection count or the zero-inspections
     * message.
     */
    private TextView countText;
    // The item click listener
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            // Get the item
            try
            {
                // The item at the tapped position is the HiveInspection object that
                // loadInspections added to the adapter.
                HiveInspection inspection = (HiveInspection) listView.getItemAtPosition(position);
                // Edit selected inspection
                Intent intent = new Intent(HiveInspectionsActivity.this, HiveInspectionActivity.class);
                // Unlike openAddInspection, this intent carries the inspection id, so the detail
                // screen receives which record was chosen.
                intent.putExtra("id", inspection.getId());
                intent.putExtra("hiveid", hiveId);
                intent.putExtra("hiveno", hiveNo);
                startActivity(intent);
            }
            catch (Exception ex)
            {
            }
        }
    };

    /**
     * Column headers for the CSV export. Their order must match the cell order in buildExportRows,
     * 31 columns in all. Section titles such as the brood or queen details get a column of their
     * own, left empty in every row.
     */
    private String[] buildExportHeaders()
    {
        return new String[]{
                getString(R.string.hive_no),
                getString(R.string.hive_inspection_date),
                getString(R.string.hive_inspection_description),
                getString(R.string.hive_inspection_temper),
                getString(R.string.hive_inspection_hivecondition),
                getString(R.string.hive_inspection_details),
                getString(R.string.hive_inspection_framesno),
                getString(R.string.hive_inspection_framesbeesno),
                getString(R.string.hive_inspection_frameshoneybodyno),
                getString(R.string.hive_inspection_frameshoneysupersno),
                getString(R.string.hive_inspection_brood_details),
                getString(R.string.hive_inspection_framesbroodeggsno),
                getString(R.string.hive_inspection_framesbroodlarvano),
                getString(R.string.hive_inspection_framesbroodcappedno),
                getString(R.string.hive_inspection_layingpattern),
                getString(R.string.hive_inspection_queen_details),
                getString(R.string.hive_inspection_queencellinfo),
                getString(R.string.hive_inspection_queen),
                getString(R.string.hive_inspection_drones_details),
                getString(R.string.hive_inspection_dronecells),
                getString(R.string.hive_inspection_dronesno),
                getString(R.string.hive_inspection_disease_details),
                getString(R.string.hive_inspection_pest),
                getString(R.string.hive_inspection_disease),
                getString(R.string.hive_inspection_diseaseother),
                getString(R.string.hive_inspection_bees_strength_title),
                getString(R.string.hive_inspection_others),
                getString(R.string.hive_inspection_propolisno),
                getString(R.string.hive_inspection_pollengathering),
                getString(R.string.hive_inspection_notes),
                getString(R.string.hive_inspection_weather)
        };
    }

    /**
     * Builds one CSV row of 31 cells per loaded inspection. Stored codes for temper, condition,
     * laying pattern, queen cells, pest, disease and strength type are turned into localized
     * titles. The index of the code in a values array picks the title at the same index in the
     * matching titles array, so each pair of arrays must line up.
     */
    private List<List<String>> buildExportRows()
    {
        List<List<String>> rows = new ArrayList<>();
        String[] temperValues = getResources().getStringArray(R.array.hive_inspection_temper_values);
        String[] temperTitles = getResources().getStringArray(R.array.hive_inspection_temper_titles);
        String[] conditionValues = getResources().getStringArray(R.array.hive_inspection_hivecondition_values);
        String[] conditionTitles = getResources().getStringArray(R.array.hive_inspection_hivecondition_titles);
        String[] layingValues = getResources().getStringArray(R.array.hive_inspection_layingpattern_values);
        String[] layingTitles = getResources().getStringArray(R.array.hive_inspection_layingpattern_titles);
        String[] queenCellValues = getResources().getStringArray(R.array.hive_inspection_queencell_values);
        String[] queenCellTitles = getResources().getStringArray(R.array.hive_inspection_queencell_titles);
        String[] pestValues = getResources().getStringArray(R.array.hive_inspection_pest_values);
        String[] pestTitles = getResources().getStringArray(R.array.hive_inspection_pest_titles);
        String[] diseaseValues = getResources().getStringArray(R.array.hive_inspection_disease_values);
        String[] diseaseTitles = getResources().getStringArray(R.array.hive_inspection_disease_titles);
        String[] strengthValues = getResources().getStringArray(R.array.hive_bees_strengthtype_values);
        String[] strengthTitles = getResources().getStringArray(R.array.hive_bees_strengthtype_titles);
        for (HiveInspection inspection : inspections)
        {
            List<String> row = new ArrayList<>();
            row.add(hiveNo);
            row.add(inspection.getInspectionDate());
            row.add(inspection.getDescription());
            // indexOf compares with equals. A code not in the values array, or a null code, gives
            // -1 and an empty cell. For example, a temper equal to the third value gives index 2
            // and writes temperTitles[2].
            int index = Arrays.asList(temperValues).indexOf(inspection.getTemper());
            row.add(index != -1 ? temperTitles[index] : "");
            index = Arrays.asList(conditionValues).indexOf(inspection.getHiveCondition());
            row.add(index != -1 ? conditionTitles[index] : "");
            // Empty cell under the section-title column; it keeps the cells aligned with the
            // headers.
            row.add("");
            row.add(inspection.getFramesNo());
            row.add(inspection.getFramesBeesNo());
            row.add(inspection.getFramesHoneyBodyNo());
            row.add(inspection.getFramesHoneySupersNo());
            row.add("");
            row.add(inspection.getFramesBroodEggsNo());
            row.add(inspection.getFramesBroodLarvaNo());
            row.add(inspection.getFramesBroodCappedNo());
            index = Arrays.asList(layingValues).indexOf(inspection.getLayingPattern());
            row.add(index != -1 ? layingTitles[index] : "");
            row.add("");
            index = Arrays.asList(queenCellValues).indexOf(inspection.getQueenCellsInfo());
            row.add(index != -1 ? queenCellTitles[index] + "; " : "");
            row.add(inspection.getQueen());
            row.add("");
            row.add(inspection.getDroneCells());
            row.add(inspection.getDronesNo());
            row.add("");
            index = Arrays.asList(pestValues).indexOf(inspection.getPest());
            row.add(index != -1 ? pestTitles[index] : "");
            index = Arrays.asList(diseaseValues).indexOf(inspection.getDisease());
            row.add(index != -1 ? diseaseTitles[index] : "");
            row.add(inspection.getDiseaseOther());
            // Strength cell holds the percentage and then the type title if the type is known. For
            // example, 80 with an unknown type gives "80%; ".
            String strength = inspection.getBeeStrength() + "%; ";
            index = Arrays.asList(strengthValues).indexOf(inspection.getBeeStrengthType());
            if (index != -1)
            {
                strength += strengthTitles[index];
            }
            row.add(strength);
            row.add("");
            row.add(inspection.getPropolisNo());
            row.add(inspection.getPollenGathering());
            row.add(inspection.getNotes());
            row.add(inspection.getWeather());
            rows.add(row);
        }
        return rows;
    }

    /**
     * Builds the report as one HTML string. It starts with a bold title and a line break, then
     * adds one line per inspection that begins with "- " and ends with a line break. Fields appear
     * as "label: value; " and section labels are followed by " - ". Unlike the CSV, a coded field
     * whose code is not found is left out, label included.
     */
    private String buildHtmlReport()
    {
        String html;
        int index;
        String[] temperValues = getResources().getStringArray(R.array.hive_inspection_temper_values);
        String[] temperTitles = getResources().getStringArray(R.array.hive_inspection_temper_titles);
        String[] conditionValues = getResources().getStringArray(R.array.hive_inspection_hivecondition_values);
        String[] conditionTitles = getResources().getStringArray(R.array.hive_inspection_hivecondition_titles);
        String[] strengthValues = getResources().getStringArray(R.array.hive_bees_strengthtype_values);
        String[] strengthTitles = getResources().getStringArray(R.array.hive_bees_strengthtype_titles);
        String[] layingValues = getResources().getStringArray(R.array.hive_inspection_layingpattern_values);
        String[] layingTitles = getResources().getStringArray(R.array.hive_inspection_layingpattern_titles);
        String[] queenCellValues = getResources().getStringArray(R.array.hive_inspection_queencell_values);
        String[] queenCellTitles = getResources().getStringArray(R.array.hive_inspection_queencell_titles);
        String[] pestValues = getResources().getStringArray(R.array.hive_inspection_pest_values);
        String[] pestTitles = getResources().getStringArray(R.array.hive_inspection_pest_titles);
        String[] diseaseValues = getResources().getStringArray(R.array.hive_inspection_disease_values);
        String[] diseaseTitles = getResources().getStringArray(R.array.hive_inspection_disease_titles);
        // The title is always present, so the result is never empty even with no inspections.
        html = "<b>" + getString(R.string.title_activity_hive_inspections) + "</b>";
        html += "<br/>";
        // Inspection text
        for (HiveInspection inspection : inspections)
        {
            html += "- ";
            // Hive number
            html += getString(R.string.hive_no) + ": " + hiveNo + "; ";
            // Inspection date
            html += getString(R.string.hive_inspection_date) + ": " + inspection.getInspectionDate() + "; ";
            // Description
            html += getString(R.string.hive_inspection_description) + ": " + inspection.getDescription() + "; ";
            // Temper
            index = Arrays.asList(temperValues).indexOf(inspection.getTemper());
            if (index != -1)
            {
                html += getString(R.string.hive_inspection_temper) + ": " + temperTitles[index] + "; ";
            }
            // Hive condition
            index = Arrays.asList(conditionValues).indexOf(inspection.getHiveCondition());
            if (index != -1)
            {
                html += getString(R.string.hive_inspection_hivecondition) + ": " + conditionTitles[index] + "; ";
            }
            // Hive parts
            html += getString(R.string.hive_inspection_details) + " - ";
            html += getString(R.string.hive_inspection_framesno) + ": " + inspection.getFramesNo() + "; ";
            html += getString(R.string.hive_inspection_framesbeesno) + ": " + inspection.getFramesBeesNo() + "; ";
            html += getString(R.string.hive_inspection_frameshoneybodyno) + ": " + inspection.getFramesHoneyBodyNo() + "; ";
            html += getString(R.string.hive_inspection_frameshoneysupersno) + ": " + inspection.getFramesHoneySupersNo() + "; ";
            // Brood
            html += getString(R.string.hive_inspection_brood_details) + " - ";
            html += getString(R.string.hive_inspection_framesbroodeggsno) + ": " + inspection.getFramesBroodEggsNo() + "; ";
            html += getString(R.string.hive_inspection_framesbroodlarvano) + ": " + inspection.getFramesBroodLarvaNo() + "; ";
            html += getString(R.string.hive_inspection_framesbroodcappedno) + ": " + inspection.getFramesBroodCappedNo() + "; ";
            index = Arrays.asList(layingValues).indexOf(inspection.getLayingPattern());
            if (index != -1)
            {
                html += getString(R.string.hive_inspection_layingpattern) + ": " + layingTitles[index] + "; ";
            }
            // Queen
            html += getString(R.string.hive_inspection_queen_details) + " - ";
            index = Arrays.asList(queenCellValues).indexOf(inspection.getQueenCellsInfo());
            if (index != -1)
            {
                html += getString(R.string.hive_inspection_queencellinfo) + ": " + queenCellTitles[index] + "; ";
            }
            html += getString(R.string.hive_inspection_queen) + ": " + inspection.getQueen() + "; ";
            // Drones
            html += getString(R.string.hive_inspection_drones_details) + " - ";
            html += getString(R.string.hive_inspection_dronecells) + ": " + inspection.getDroneCells() + "; ";
            html += getString(R.string.hive_inspection_dronesno) + ": " + inspection.getDronesNo() + "; ";
            // Disease
            html += getString(R.string.hive_inspection_disease_details) + " - ";
            index = Arrays.asList(pestValues).indexOf(inspection.getPest());
            if (index != -1)
            {
                html += getString(R.string.hive_inspection_pest) + ": " + pestTitles[index] + "; ";
            }
            index = Arrays.asList(diseaseValues).indexOf(inspection.getDisease());
            if (index != -1)
            {
                html += getString(R.string.hive_inspection_disease) + ": " + diseaseTitles[index] + "; ";
            }
            // The free-text disease entry is appended without a label of its own.
            html += inspection.getDiseaseOther() + "; ";
            // Bees strength
            html += getString(R.string.hive_inspection_bees_strength_title) + ": ";
            // The percentage is always written. The strength type follows only when its code is
            // found, under its own label.
            html += inspection.getBeeStrength() + "%; ";
            index = Arrays.asList(strengthValues).indexOf(inspection.getBeeStrengthType());
            if (index != -1)
            {
                html += getString(R.string.hive_bees_strengthtype) + ": " + strengthTitles[index] + "; ";
            }
            // Others
            html += getString(R.string.hive_inspection_others) + " - ";
            html += getString(R.string.hive_inspection_propolisno) + ": " + inspection.getPropolisNo() + "; ";
            html += getString(R.string.hive_inspection_pollengathering) + ": " + inspection.getPollenGathering() + "; ";
            // Notes
            html += getString(R.string.hive_inspection_notes) + ": " + inspection.getNotes() + "; ";
            // Weather
            html += getString(R.string.hive_inspection_weather) + ": " + inspection.getWeather() + "; ";
            // Line break that ends this inspection's line in the report.
            html += "<br/>";
        }
        return html;
    }

    /**
     * Writes the CSV through CsvFileWriter, using the export title, headers and rows. A null file
     * is treated as failure and shows the error toast; otherwise the file is handed to FileSharer.
     */
    private void exportCsv()
    {
        File file = CsvFileWriter.writeCsvFile(
                this,
                getExportTitle(),
                buildExportHeaders(),
                buildExportRows());
        if (file != null)
        {
            FileSharer.shareFile(this, file);
        }
        else
        {
            Toast.makeText(this, getString(R.string.dialog_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same title string the tip dialog uses. Here it is passed to CsvFileWriter as the export
     * title.
     */
    private String getExportTitle()
    {
        return getString(R.string.hive_inspections_title);
    }

    // Open the inspection to add
    private void openAddInspection(View v)
    {
        // No "id" extra is sent, which distinguishes adding from editing an existing inspection.
        Intent intent = new Intent(this, HiveInspectionActivity.class);
        intent.putExtra("hiveid", hiveId);
        intent.putExtra("hiveno", hiveNo);
        startActivity(intent);
    }

    // User chose Ok on tip dialog
    private void acknowledgeTip(DialogInterface dialog, int which)
    {
        // Never show tip again
        tipPreferences.setHiveInspectionsTip(Boolean.TRUE);
        // The preference is stored before dismissing, so later onCreate calls skip the tip. The
        // menu tip action still opens it.
        dialog.dismiss();
    }

    // Print report
    private void printReport()
    {
        // Any exception while building the report or starting the print screen shows the error
        // toast instead.
        try
        {
            String html = buildHtmlReport();
            // The report text always contains the title, so the empty check on inspections is what
            // sends the zero-inspections message when there is nothing to print.
            if (!inspections.isEmpty() && !TextUtils.isEmpty(html))
            {
                // Open print preview activity
                Intent intent = new Intent(this, PrintActivity.class);
                // The whole report travels as the "html" string extra to PrintActivity.
                intent.putExtra("html", html);
                startActivity(intent);
            }
            else
            {
                Toast.makeText(
                        this,
                        getString(R.string.hive_inspections_zero),
                        Toast.LENGTH_SHORT).show();
            }
        }
        catch (Exception ex)
        {
            Toast.makeText(
                    this,
                    getString(R.string.dialog_error),
                    Toast.LENGTH_SHORT).show();
        }
    }

    // Load inspections
    private void loadInspections()
    {
        // A fresh database helper is opened for each load and closed right after the query.
        ApiaryDatabase db = new ApiaryDatabase(this);
        db.openDatabase();
        // Load inspections of the currently selected hive
        inspections = db.listHiveInspections(hiveId, "DESC", null);
        db.close();
        // Load list and count
        adapter.clear();
        for (HiveInspection inspection : inspections)
        {
            adapter.add(inspection);
        }
        // For example, hive number "7" with 3 inspections gives "7 - 3 " followed by the
        // hive_inspections_no string. With none it gives "7 - " followed by the zero message.
        String text = hiveNo + " - ";
        if (inspections.size() == 0)
        {
            text += getString(R.string.hive_inspections_zero);
        }
        else
        {
            text += inspections.size() + " ";
            text += getString(R.string.hive_inspections_no);
        }
        countText.setText(text);
    }

    // Show the graph with the inspections' summary
    private void openGraph()
    {
        // The graph screen gets the same hive extras as the add and edit screens.
        Intent intent = new Intent(this, HiveInspectionsGraphActivity.class);
        intent.putExtra("hiveid", hiveId);
        intent.putExtra("hiveno", hiveNo);
        startActivity(intent);
    }

    // Show tip dialog
    private void showTipDialog()
    {
        // A new dialog is built on each call, both from onCreate and from the tip menu action.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(R.string.hive_inspections_title);
        alertDialogBuilder.setIcon(R.drawable.ic_inspections);
        // Inflate the layout
        View dialogLayout = getLayoutInflater().inflate(R.layout.dialog_tip, null);

        // Set the message
        TextView messageTextView = dialogLayout.findViewById(R.id.tip_textView);
        // The message is set on a TextView in the custom tip layout rather than through the
        // builder's own message.
        messageTextView.setText(getString(R.string.hive_inspections_tip));
        // Set view to dialog
        alertDialogBuilder.setView(dialogLayout);

        // Set OK button
        alertDialogBuilder.setPositiveButton(
                R.string.button_ok,
                (dialog, which) -> acknowledgeTip(dialog, which));
        // Show dialog
        AlertDialog dialog = alertDialogBuilder.create();
        dialog.show();
    }

    // Called when the activity is first created
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hive_inspections);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // setSupportActionBar has just installed the toolbar, so the action bar exists here and
        // the up arrow can be enabled.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Get the preferences
        tipPreferences = new AppPreferences(this);

        // Get the hive from the intent or the saved state
        Intent intent = getIntent();
        // Extras give the hive when the activity is first started.
        hiveId = intent.getStringExtra("hiveid");
        hiveNo = intent.getStringExtra("hiveno");
        // After recreation the saved values replace the extras. The keys are the ones written in
        // onSaveInstanceState.
        if (savedInstanceState != null)
        {
            hiveId = savedInstanceState.getString("hive_inspections_hive_id_saved");
            hiveNo = savedInstanceState.getString("hive_inspections_hive_no_saved");
        }

        // Show tip
        if (!tipPreferences.getHiveInspectionsTip())
        {
            // Shown only while the acknowledged flag is false; acknowledgeTip sets it to true.
            showTipDialog();
        }

        // Controls
        countText = findViewById(R.id.hive_inspections_zero);
        // Tapping add opens the inspection screen with no inspection id.
        addButton = findViewById(R.id.hive_inspections_button_add);
        addButton.setOnClickListener(v -> openAddInspection(v));

        // Starts empty so the list exists before onResume fills it from the database.
        inspections = new ArrayList<>();
        // The custom adapter renders each inspection with the item_hive_inspection layout.
        adapter = new HiveInspectionAdapter(this, R.layout.item_hive_inspection);
        // Assign the list view
        listView = findViewById(R.id.hive_inspections_listView);
        // Tapping a row opens that inspection for editing.
        listView.setOnItemClickListener(itemClickListener);
        listView.setAdapter(adapter);
    }

    // Initialize the options menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.hive_inspections, menu);
        return true;
    }

    // Handle menu item selection
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        int id = item.getItemId();

        // Each recognized menu item runs its action and returns true to mark the selection
        // handled. Other items go to the superclass.
        if (id == R.id.action_tip)
        {
            // Show tip
            showTipDialog();
            return true;
        }
        if (id == R.id.action_graph)
        {
            // Show summary
            openGraph();
            return true;
        }
        if (id == R.id.action_print)
        {
            // Print inspections
            printReport();
            return true;
        }
        if (id == R.id.action_csv_export)
        {
            // Export CSV
            exportCsv();
            return true;
        }
        if (id == android.R.id.home)
        {
            // The up arrow closes this screen and returns to the previous one.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // Load data again when the activity resumes
    @Override
    public void onResume()
    {
        // Reloading on every resume shows inspections added or changed in the detail screen once
        // the user returns.
        super.onResume();

        // Load inspections
        loadInspections();
    }

    // Saves the state
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Saves the hive so that onCreate can restore it when the activity is recreated.
        savedInstanceState.putString("hive_inspections_hive_id_saved", hiveId);
        savedInstanceState.putString("hive_inspections_hive_no_saved", hiveNo);

        super.onSaveInstanceState(savedInstanceState);
    }
}
