/*
 * Lists the hive components of one hive, whose id and number arrive by intent or saved state, and
 * opens the detail screen to add or edit a record. The list is loaded from the database again on
 * every resume, so changes made on the detail screen appear when the user returns. The loaded list
 * also feeds the print and CSV actions. Print turns the records into an HTML string for the print
 * screen, and export writes them as CSV rows and shares the file. Stored action, unit and type
 * codes are shown as titles by looking them up in parallel resource arrays.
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

import com.soltavia.apiarybook.adapter.HiveComponentAdapter;
import com.soltavia.apiarybook.database.ApiaryDatabase;
import com.soltavia.apiarybook.model2.ActionRecord;
import com.soltavia.apiarybook.util.AppPreferences;
import com.soltavia.apiarybook.util.CsvFileWriter;
import com.soltavia.apiarybook.util.FileSharer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HiveComponentsActivity extends AppCompatActivity {
    /**
     * Id of the hive whose components are listed; it is passed to the detail screen together with
     * the hive number.
     */
    private String hiveId;
    private String hiveNo;

    private TextView emptyView;
    private Button addButton;

    /**
     * List from the last reloadComponents call; print and export read it, so they use the records
     * loaded at the last resume.
     */
    private List<ActionRecord> components;
    /**
     * Created without data and refilled record by record on each reload.
     */
    private ArrayAdapter<ActionRecord> adapter;
    private ListView listView;

    private AppPreferences settings = null;

    /**
     * Opens the detail screen for the tapped record with its id; any exception on the way is
     * ignored, and nothing opens.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(
            AdapterView<?> adapter, View view, int position, long id) {
            try {
                ActionRecord itemClicked = (ActionRecord) listView.getItemAtPosition(position);

                Intent intent = new Intent(HiveComponentsActivity.this, HiveComponentActivity.class);
                intent.putExtra("id", itemClicked.getId());
                intent.putExtra("hiveid", hiveId);
                intent.putExtra("hiveno", hiveNo);

                HiveComponentsActivity.this.startActivity(intent);
            } catch (Exception ex) {
            }
        }
    };

    /**
     * The HTML always begins with the title line and so is never empty, which leaves an empty
     * components list as what shows the no-components toast; any exception shows a generic error
     * toast instead.
     */
    private void printComponents() {
        try {
            String html = buildPrintHtml();
            // Launch the print activity
            if (!components.isEmpty() && !TextUtils.isEmpty(html)) {
                Intent intent = new Intent(HiveComponentsActivity.this, PrintActivity.class);
                intent.putExtra("html", html);
                HiveComponentsActivity.this.startActivity(intent);
            } else {
                Toast.makeText(this, getString(R.string.hive_components_zero), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.dialog_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds one HTML line per record. Each code is looked up in its values array, and the title
     * at the same index in the titles array is shown, so both arrays must stay parallel. A code
     * that is not found drops its whole label from the line.
     */
    private String buildPrintHtml() {
        String html = "";
        String[] type_titles = getResources().getStringArray(R.array.hive_component_type_titles);
        String[] type_values = getResources().getStringArray(R.array.hive_component_type_values);
        String[] unit_titles = getResources().getStringArray(R.array.hive_component_unit_titles);
        String[] unit_values = getResources().getStringArray(R.array.hive_component_unit_values);
        String[] action_titles = getResources().getStringArray(R.array.hive_component_action_titles);
        String[] action_values = getResources().getStringArray(R.array.hive_component_action_values);
        html += "<b>" + getString(R.string.title_activity_hive_components) + "</b><br/>";
        // Looping thru
        for (ActionRecord component : components) {
            html += "- ";
            html += getString(R.string.hive_no) + ": " + hiveNo + "; ";
            html += getString(R.string.hive_component_date) + ": " + component.getActionDate() + "; ";
            int itemSelected = Arrays.asList(action_values).indexOf(component.getAction());
            if (itemSelected != -1) {
                html += getString(R.string.hive_component_action) + ": " + action_titles[itemSelected] + "; ";
            }
            // The unit title follows the component number after a space; for example, number 3
            // with the unit code at index 1 gives the number, a space, then unit_titles[1].
            html += getString(R.string.hive_component_no) + ": " + component.getComponentNo() + " ";
            itemSelected = Arrays.asList(unit_values).indexOf(component.getUnit());
            if (itemSelected != -1) {
                html += unit_titles[itemSelected] + "; ";
            }
            itemSelected = Arrays.asList(type_values).indexOf(component.getType());
            if (itemSelected != -1) {
                html += getString(R.string.hive_component_type) + ": " + type_titles[itemSelected] + "; ";
            }
            html += getString(R.string.hive_component_description) + ": " + component.getDescription() + "; ";
            // The details label marks the start of the frame counts; only the count fields and
            // content are printed, not the checkbox states.
            html += getString(R.string.hive_component_details) + " - ";
            html += getString(R.string.hive_component_framesno) + ": " + component.getFramesNo() + "; ";
            html += getString(R.string.hive_component_frames1no) + ": " + component.getFrames1No() + "; ";
            html += getString(R.string.hive_component_frames2no) + ": " + component.getFrames2No() + "; ";
            html += getString(R.string.hive_component_frames3no) + ": " + component.getFrames3No() + "; ";
            html += getString(R.string.hive_component_frames4no) + ": " + component.getFrames4No() + "; ";
            html += getString(R.string.hive_component_frames5no) + ": " + component.getFrames5No() + "; ";
            html += getString(R.string.hive_component_framescontent) + ": " + component.getFramesContent() + "; ";
            html += "<br/>";
        }
        return html;
    }

    /**
     * Fourteen column titles; buildCsvRows adds the matching fourteen values per record in the
     * same order, so both must change together.
     */
    private String[] buildCsvHeaders() {
        String[] header = {getString(R.string.hive_no), getString(R.string.hive_component_date),
                getString(R.string.hive_component_action), getString(R.string.hive_component_no),
                getString(R.string.hive_component_type), getString(R.string.hive_component_description),
                getString(R.string.hive_component_details),
                getString(R.string.hive_component_framesno), getString(R.string.hive_component_frames1no),
                getString(R.string.hive_component_frames2no), getString(R.string.hive_component_frames3no),
                getString(R.string.hive_component_frames4no), getString(R.string.hive_component_frames5no),
                getString(R.string.hive_component_framescontent)};
        return header;
    }

    /**
     * Unlike the print, an unmatched code becomes an empty cell instead of being dropped, so every
     * row keeps fourteen columns.
     */
    private List<List<String>> buildCsvRows() {
        List<List<String>> records = new ArrayList<>();
        String[] type_titles = getResources().getStringArray(R.array.hive_component_type_titles);
        String[] type_values = getResources().getStringArray(R.array.hive_component_type_values);
        String[] unit_titles = getResources().getStringArray(R.array.hive_component_unit_titles);
        String[] unit_values = getResources().getStringArray(R.array.hive_component_unit_values);
        String[] action_titles = getResources().getStringArray(R.array.hive_component_action_titles);
        String[] action_values = getResources().getStringArray(R.array.hive_component_action_values);

        for (ActionRecord component : components) {
            List<String> oneRecord = new ArrayList<>();

            oneRecord.add(hiveNo);
            oneRecord.add(component.getActionDate());
            int itemSelected = Arrays.asList(action_values).indexOf(component.getAction());
            String field = itemSelected != -1 ? action_titles[itemSelected] : "";
            oneRecord.add(field);
            itemSelected = Arrays.asList(unit_values).indexOf(component.getUnit());
            field = itemSelected != -1 ? unit_titles[itemSelected] : "";
            // Number and unit share one column, so number 3 with an unknown unit gives the text 3
            // followed by a trailing space.
            oneRecord.add(component.getComponentNo() + " " + field);
            itemSelected = Arrays.asList(type_values).indexOf(component.getType());
            oneRecord.add(itemSelected != -1 ? type_titles[itemSelected] : "");
            oneRecord.add(component.getDescription());
            // Empty cell under the details header, which only labels the frame columns that
            // follow.
            oneRecord.add("");
            oneRecord.add(component.getFramesNo());
            oneRecord.add(component.getFrames1No());
            oneRecord.add(component.getFrames2No());
            oneRecord.add(component.getFrames3No());
            oneRecord.add(component.getFrames4No());
            oneRecord.add(component.getFrames5No());
            oneRecord.add(component.getFramesContent());

            records.add(oneRecord);
        }
        return records;
    }

    /**
     * A null file from the writer means the export failed and shows an error toast; otherwise the
     * file goes to the share helper.
     */
    private void exportCsv() {
        File exportFile = CsvFileWriter.writeCsvFile(this, getCsvTitle(), buildCsvHeaders(), buildCsvRows());
        if (exportFile != null) {
            FileSharer.shareFile(this, exportFile);
        } else {
            Toast.makeText(this, getString(R.string.dialog_error), Toast.LENGTH_LONG).show();
        }
    }

    private String getCsvTitle() {
        return getString(R.string.hive_components_title);
    }

    /**
     * No id extra is sent, so the detail screen starts a new record for this hive.
     */
    private void openAddComponent(View aView) {
        Intent intent = new Intent(this, HiveComponentActivity.class);
        intent.putExtra("hiveid", hiveId);
        intent.putExtra("hiveno", hiveNo);
        this.startActivity(intent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hive_components);
        Toolbar tlbIdentification = this.findViewById(R.id.toolbar);
        this.setSupportActionBar(tlbIdentification);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        settings = new AppPreferences(this);

        Intent intent = getIntent();
        hiveId = intent.getStringExtra("hiveid");
        hiveNo = intent.getStringExtra("hiveno");

        // Saved state has priority over intent
        if (savedInstanceState != null) {
            hiveId = savedInstanceState.getString("hive_components_hive_id_saved");
            hiveNo = savedInstanceState.getString("hive_components_hive_no_saved");
        }

        // The tip opens on each start until its OK button sets the preference.
        if (!settings.getHiveComponentsTip()) {
            showTip();
        }

        emptyView = this.findViewById(R.id.hive_components_zero);

        addButton = this.findViewById(R.id.hive_components_button_add);
        addButton.setOnClickListener((aView) -> {
            openAddComponent(aView);
        });

        // These stay empty until onResume runs reloadComponents, which the lifecycle calls after
        // onCreate.
        components = new ArrayList<ActionRecord>();
        adapter = new HiveComponentAdapter(this, R.layout.item_hive_component);

        listView = this.findViewById(R.id.hive_components_listView);
        listView.setOnItemClickListener(itemClickListener);
        listView.setAdapter(adapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.hive_components, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_tip) {
            showTip();
            return true;
        } else if (id == R.id.action_print) {
            printComponents();
            return true;
        } else if (id == R.id.action_csv_export) {
            exportCsv();
            return true;
        } else if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void showTip() {
        AlertDialog.Builder builderInfo = new AlertDialog.Builder(this);

        builderInfo.setTitle(R.string.hive_components_title);
        builderInfo.setIcon(R.drawable.ic_frame);
        final View layoutView = getLayoutInflater().inflate(R.layout.dialog_tip, null);
        TextView infotextview = layoutView.findViewById(R.id.tip_textView);
        infotextview.setText(getText(R.string.hive_components_tip));
        builderInfo.setView(layoutView);

        builderInfo.setPositiveButton(R.string.button_ok, (dialog, which) -> {
            onTipConfirmed(dialog, which);
        });
        AlertDialog infoAlertDialog = builderInfo.create();
        infoAlertDialog.show();
    }

    /**
     * Sets the flag that onCreate checks before showing the tip.
     */
    private void onTipConfirmed(DialogInterface dlgInterface, int which) {
        settings.setHiveComponentsTip(true);
        dlgInterface.dismiss();
    }


    /**
     * Opens and closes its own database connection, replaces the components field with a fresh
     * query for this hive that passes DESC as the sort direction, then rebuilds the adapter from
     * it.
     */
    private void reloadComponents() {
        //Open Components DB
        ApiaryDatabase database = new ApiaryDatabase(this);
        database.openDatabase();

        // Load the components of this hive
        components = database.listHiveComponents(hiveId, null, null,
                "DESC", null);

        database.close();

        // Fill out the adapter
        adapter.clear();
        for (ActionRecord component : components) {
            adapter.add(component);
        }

        // Summary line with the record count
        String recordMsg = hiveNo + " - ";
        if (components.size() == 0) {
            recordMsg += getString(R.string.hive_components_zero);
        } else {
            recordMsg += components.size() + " " + getString(R.string.hive_components_no);
        }
        emptyView.setText(recordMsg);
    }


    /**
     * Reloading here, rather than only in onCreate, picks up records added, changed or deleted on
     * the detail screen.
     */
    @Override
    public void onResume() {
        super.onResume();
        reloadComponents();
    }

    /**
     * Uses keys distinct from the detail screen's and keeps only the hive id and number; the list
     * itself is read again on resume.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putString("hive_components_hive_id_saved", hiveId);
        savedInstanceState.putString("hive_components_hive_no_saved", hiveNo);
        super.onSaveInstanceState(savedInstanceState);
    }
}
