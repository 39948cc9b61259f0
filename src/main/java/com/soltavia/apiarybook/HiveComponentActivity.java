/*
 * Shows one hive component record for adding or editing, fills the form from the database or from
 * a blank record, and writes the form back on save. The record id, hive id and hive number come
 * from the launching intent, or from saved state after recreation; a null id means a new record.
 * Each save or delete first changes the local database and then logs the same change with the sync
 * manager. After a first insert the stored id turns later saves into updates. Spinner positions
 * map to stored codes through parallel resource value arrays.
 */
package com.soltavia.apiarybook;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.soltavia.apiarybook.database.ApiaryDatabase;
import com.soltavia.apiarybook.dialog.DateDialog;
import com.soltavia.apiarybook.model2.ActionRecord;
import com.soltavia.apiarybook.sync.SyncManager;
import com.soltavia.apiarybook.util.AppPreferences;
import com.soltavia.apiarybook.util.KeyboardUtils;
import com.google.android.material.tabs.TabLayout;

import java.util.Arrays;

public class HiveComponentActivity extends AppCompatActivity
        implements DateDialog.OnDateSelectedListener {
    /**
     * Id of the record being edited; null means the form creates a new record, and saveComponent
     * sets it after the first insert.
     */
    private String hiveComponentId;
    /**
     * Parent hive id, written into every record saved from this screen.
     */
    private String hiveId;
    /**
     * Hive number, used only for display in the header view.
     */
    private String hiveNo;

    private EditText componentNoEdit;
    /**
     * Each frames checkbox pairs with the count field declared after it, and the record stores its
     * checked state as the text true or false.
     */
    private CheckBox framesCheck;
    private EditText framesNoEdit;
    private CheckBox frames1Check;
    private EditText frames1NoEdit;
    private CheckBox frames2Check;
    private EditText frames2NoEdit;
    private CheckBox frames3Check;
    private EditText frames3NoEdit;
    private CheckBox frames4Check;
    private EditText frames4NoEdit;
    private CheckBox frames5Check;
    private EditText frames5NoEdit;
    private EditText framesContentEdit;

    private Spinner unitSpinner;
    private Spinner typeSpinner;
    private Spinner actionSpinner;

    private EditText descriptionEdit;

    private TabLayout tabLayout;
    private LinearLayout detailsInfoLayout;
    private LinearLayout framesInfoLayout;

    private TextView hiveNoView;
    private TextView dateView;

    private Button saveButton;
    private Button deleteButton;

    /**
     * Stored codes for each spinner, read from resources; position i in a spinner stands for
     * element i here, so the spinner entries and these arrays must keep the same order and length.
     */
    private String[] unitValues;
    private String[] typeValues;
    private String[] actionValues;

    /**
     * Supplies the current apiary id on save and holds the tip flag.
     */
    private AppPreferences settings = null;

    /**
     * Opens a fresh database connection for this single insert and closes it; the returned record
     * carries the id the database assigned, which the caller keeps.
     */
    private ActionRecord insertComponent(ActionRecord aComponent) {
        ApiaryDatabase database = new ApiaryDatabase(this);
        database.openDatabase();
        ActionRecord newComponent = database.insertHiveComponent(aComponent);
        database.close();
        return newComponent;
    }

    /**
     * Queues a create entry for the hivecomponents table keyed by the hiveComponentId field, so
     * that field must already hold the new id when this runs.
     */
    private void pushCreate(ActionRecord aComponent) {
        SyncManager sm = new SyncManager(this);
        sm.logCreate("hivecomponents", hiveComponentId, aComponent);
    }

    /**
     * The id is parsed as an int here, so it must be numeric text; non-numeric text throws
     * NumberFormatException and nothing is deleted.
     */
    private void deleteLocal(String itemId)  {
        ApiaryDatabase database = new ApiaryDatabase(this);
        database.openDatabase();
        database.deleteHiveComponent(Integer.parseInt(itemId));
        database.close();
    }

    /**
     * Queues a delete under the same table name that create and update use.
     */
    private void pushDelete(String itemId) {
        SyncManager sm = new SyncManager(this);
        sm.logDelete("hivecomponents", itemId);
    }

    /**
     * Looks the record up by its id text; onCreate fills the form straight from the result.
     */
    private ActionRecord loadComponent(String itemId) {
        ApiaryDatabase database = new ApiaryDatabase(this);
        database.openDatabase();
        ActionRecord component = database.findHiveComponent(itemId);
        database.close();
        return component;
    }

    /**
     * Only the date is checked; every other field may be empty. An empty date shows a toast and
     * saves nothing.
     */
    private void onSaveClicked(View aView) {

        KeyboardUtils.hideKeyboard(this);

        // Date is required
        if (TextUtils.isEmpty(dateView.getText().toString())) {
            Toast.makeText(this, getString(R.string.action_not_date),
                    Toast.LENGTH_SHORT).show();
        } else {
            saveComponent();
        }
    }

    /**
     * Nothing is deleted until the user confirms; the yes button passes the dialog to
     * confirmDelete, which also closes this screen.
     */
    private void onDeleteClicked(View aView) {
        // Only if a record
        if (hiveComponentId == null) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.app_name));
        builder.setMessage(getString(R.string.dialog_sure));
        builder.setPositiveButton(getString(R.string.dialog_yes), (dlgInterface, which) -> {
            confirmDelete(dlgInterface, which);
        });
        builder.setNegativeButton(getString(R.string.dialog_no), (dlgInterface, which) -> {
            dlgInterface.dismiss();
        });

        AlertDialog confirm = builder.create();
        confirm.show();
    }

    /**
     * The picker gets the current date text and a control tag; the tag comes back through
     * onDateSelected so applyDateResult can tell which view to fill.
     */
    private void openDatePicker(View aView) {
        DateDialog datePicker = new DateDialog();

        // Include the input control Id and actual date
        Bundle bundle = new Bundle();
        bundle.putString("dateAsText", dateView.getText().toString());
        bundle.putString("controlAsText", "componentDate");

        datePicker.setArguments(bundle);
        datePicker.show(getSupportFragmentManager(), "datePicker");
    }

    /**
     * Only the componentDate tag updates the date view; results carrying any other tag are
     * ignored.
     */
    private void applyDateResult(String dateSelected, String controlId) {
        if (controlId.equals("componentDate")) {
            dateView.setText(dateSelected);
        }
    }


    /**
     * Called by DateDialog when a date is picked; it only forwards to applyDateResult.
     */
    @Override
    public void onDateSelected(String selectedDate, String controlId) {
        applyDateResult(selectedDate, controlId);
    }

    /**
     * Builds the form in a fixed order: ids are resolved first so the record can be loaded, then
     * views are looked up, every field is filled from the record, and the buttons are wired last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hive_component);
        Toolbar tlbHiveComponent = this.findViewById(R.id.toolbar);
        this.setSupportActionBar(tlbHiveComponent);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        settings = new AppPreferences(this);

        Intent intent = getIntent();
        hiveComponentId = intent.getStringExtra("id");
        hiveId = intent.getStringExtra("hiveid");
        hiveNo = intent.getStringExtra("hiveno");

        // Saved state has priority over intent
        if (savedInstanceState != null) {
            // When restoring, these values replace the intent's, including a null id if the record
            // had not been saved before recreation.
            hiveComponentId = savedInstanceState.getString("hive_component_id_saved");
            hiveId = savedInstanceState.getString("hive_component_hive_id_saved");
            hiveNo = savedInstanceState.getString("hive_component_hive_no_saved");
        }

        // Add or edit component
        ActionRecord aComponent;
        if (hiveComponentId != null) {
            // An existing id loads the stored record; without one the form is filled from a new,
            // empty ActionRecord.
            aComponent = this.loadComponent(hiveComponentId);
        } else {
            aComponent = new ActionRecord();
        }

        // Parent
        hiveNoView = this.findViewById(R.id.hive_component_hive);
        hiveNoView.setText(hiveNo);

        // Spinners
        unitValues = getResources().getStringArray(R.array.hive_component_unit_values);
        typeValues = getResources().getStringArray(R.array.hive_component_type_values);
        actionValues = getResources().getStringArray(R.array.hive_component_action_values);

        // Components
        componentNoEdit = this.findViewById(R.id.hive_component_no);

        framesCheck = this.findViewById(R.id.hive_component_frames);
        framesNoEdit = this.findViewById(R.id.hive_component_framesno);
        frames1Check = this.findViewById(R.id.hive_component_frames1);
        frames1NoEdit = this.findViewById(R.id.hive_component_frames1no);
        frames2Check = this.findViewById(R.id.hive_component_frames2);
        frames2NoEdit = this.findViewById(R.id.hive_component_frames2no);
        frames3Check = this.findViewById(R.id.hive_component_frames3);
        frames3NoEdit = this.findViewById(R.id.hive_component_frames3no);
        frames4Check = this.findViewById(R.id.hive_component_frames4);
        frames4NoEdit = this.findViewById(R.id.hive_component_frames4no);
        frames5Check = this.findViewById(R.id.hive_component_frames5);
        frames5NoEdit = this.findViewById(R.id.hive_component_frames5no);
        framesContentEdit = this.findViewById(R.id.hive_component_framescontent);

        unitSpinner = this.findViewById(R.id.hive_component_unit);
        typeSpinner = this.findViewById(R.id.hive_component_type);
        actionSpinner = this.findViewById(R.id.hive_component_action);

        detailsInfoLayout = this.findViewById(R.id.hive_component_details_info);
        framesInfoLayout = this.findViewById(R.id.hive_component_frames_info);
        // Index i of this array is the panel for tab i, so tab 0 must be the details panel and tab
        // 1 the frames panel; a tab at position 2 or higher would index past the end.
        final LinearLayout[] tabsInfo = {detailsInfoLayout, framesInfoLayout};

        tabLayout = this.findViewById(R.id.hive_component_tabs);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                tabsInfo[tab.getPosition()].setVisibility(View.VISIBLE);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // The keyboard is hidden whenever a tab's panel is hidden.
                KeyboardUtils.hideKeyboard(HiveComponentActivity.this);
                tabsInfo[tab.getPosition()].setVisibility(View.GONE);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        dateView = this.findViewById(R.id.hive_component_date);
        dateView.setOnClickListener((aView) -> {
            openDatePicker(aView);
        });

        descriptionEdit = this.findViewById(R.id.hive_component_description);

        componentNoEdit.setText(aComponent.getComponentNo());
        dateView.setText(aComponent.getActionDate());
        // After recreation the saved date text replaces the record's date, so a date picked but
        // not yet saved is kept; the record's date is the fallback if the key is absent.
        if (savedInstanceState != null) {
            dateView.setText(savedInstanceState.getString("hive_component_date_saved", aComponent.getActionDate()));
        }
        // Boolean.parseBoolean yields true only for the text true in any letter case, so a null or
        // any other stored value leaves the box unchecked.
        framesCheck.setChecked(Boolean.parseBoolean(aComponent.getFrames()));
        framesNoEdit.setText(aComponent.getFramesNo());
        frames1Check.setChecked(Boolean.parseBoolean(aComponent.getFrames1()));
        frames1NoEdit.setText(aComponent.getFrames1No());
        frames2Check.setChecked(Boolean.parseBoolean(aComponent.getFrames2()));
        frames2NoEdit.setText(aComponent.getFrames2No());
        frames3Check.setChecked(Boolean.parseBoolean(aComponent.getFrames3()));
        frames3NoEdit.setText(aComponent.getFrames3No());
        frames4Check.setChecked(Boolean.parseBoolean(aComponent.getFrames4()));
        frames4NoEdit.setText(aComponent.getFrames4No());
        frames5Check.setChecked(Boolean.parseBoolean(aComponent.getFrames5()));
        frames5NoEdit.setText(aComponent.getFrames5No());
        framesContentEdit.setText(aComponent.getFramesContent());
        // Select by list of values
        int valuePos = Arrays.asList(unitValues).indexOf(aComponent.getUnit());
        if (valuePos != -1) {
            unitSpinner.setSelection(valuePos);
        }
        valuePos = Arrays.asList(typeValues).indexOf(aComponent.getType());
        if (valuePos != -1) {
            typeSpinner.setSelection(valuePos);
        }
        valuePos = Arrays.asList(actionValues).indexOf(aComponent.getAction());
        if (valuePos != -1) {
            actionSpinner.setSelection(valuePos);
        }
        descriptionEdit.setText(aComponent.getDescription());

        saveButton = this.findViewById(R.id.hive_component_button_save);
        saveButton.setOnClickListener((aView) -> {
            onSaveClicked(aView);
        });
        deleteButton = this.findViewById(R.id.hive_component_button_delete);
        deleteButton.setOnClickListener((aView) -> {
            onDeleteClicked(aView);
        });

        // The delete button is made visible here only when an id is known; saveComponent does not
        // change its visibility.
        if (hiveComponentId != null) {
            deleteButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.hive_component, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Here the tip opens only on request, and its OK button still sets the tip preference.
        if (id == R.id.action_tip) {
            showTip();
            return true;
        } else if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void showTip() {
        AlertDialog.Builder builderInfo = new AlertDialog.Builder(this);

        builderInfo.setTitle(R.string.hive_component_title);
        builderInfo.setIcon(R.drawable.ic_frame);
        final View layoutView = getLayoutInflater().inflate(R.layout.dialog_tip, null);
        TextView infotextview = layoutView.findViewById(R.id.tip_textView);
        infotextview.setText(getText(R.string.hive_component_tip));
        builderInfo.setView(layoutView);

        builderInfo.setPositiveButton(R.string.button_ok, (dialog, which) -> {
            markTipShown(dialog, which);
        });
        AlertDialog infoAlertDialog = builderInfo.create();
        infoAlertDialog.show();
    }


    /**
     * Deletes locally, then queues the delete with the same id, then dismisses the dialog and
     * closes the screen.
     */
    private void confirmDelete(DialogInterface dlgInterface, int which) {
        deleteLocal(hiveComponentId);
        pushDelete(hiveComponentId);
        // Finish activity
        dlgInterface.dismiss();
        finish();
    }

    /**
     * Sets the tip preference to true and closes the dialog.
     */
    private void markTipShown(DialogInterface dlgInterface, int which) {
        settings.setHiveComponentTip(true);
        dlgInterface.dismiss();
    }

    /**
     * Updates the row matching the record's id, using its own short-lived connection like the
     * other database helpers.
     */
    private void updateLocal(ActionRecord aComponent) {
        ApiaryDatabase database = new ApiaryDatabase(this);
        database.openDatabase();
        database.updateHiveComponent(aComponent);
        database.close();
    }

    /**
     * Queues an update under hiveComponentId carrying the full record built from the form.
     */
    private void pushUpdate(ActionRecord aComponent) {
        SyncManager sm = new SyncManager(this);
        sm.logUpdate("hivecomponents", hiveComponentId, aComponent);
    }

    /**
     * Builds a new record entirely from the form rather than changing the loaded one, so an update
     * writes every field from the current view contents.
     */
    private void saveComponent() {

        // Map UI to data
        ActionRecord component = new ActionRecord();
        component.setId(hiveComponentId);

        component.setHiveId(hiveId);

        // Each spinner must have a selection, since its position indexes the value array directly.
        component.setUnit(unitValues[unitSpinner.getSelectedItemPosition()]);
        component.setType(typeValues[typeSpinner.getSelectedItemPosition()]);
        component.setAction(actionValues[actionSpinner.getSelectedItemPosition()]);

        component.setActionDate(dateView.getText().toString());
        component.setComponentNo(componentNoEdit.getText().toString());
        // Checked states become the text true or false, which onCreate reads back with
        // Boolean.parseBoolean.
        component.setFrames(Boolean.toString(framesCheck.isChecked()));
        component.setFramesNo(framesNoEdit.getText().toString());
        component.setFrames1(Boolean.toString(frames1Check.isChecked()));
        component.setFrames1No(frames1NoEdit.getText().toString());
        component.setFrames2(Boolean.toString(frames2Check.isChecked()));
        component.setFrames2No(frames2NoEdit.getText().toString());
        component.setFrames3(Boolean.toString(frames3Check.isChecked()));
        component.setFrames3No(frames3NoEdit.getText().toString());
        component.setFrames4(Boolean.toString(frames4Check.isChecked()));
        component.setFrames4No(frames4NoEdit.getText().toString());
        component.setFrames5(Boolean.toString(frames5Check.isChecked()));
        component.setFrames5No(frames5NoEdit.getText().toString());
        component.setFramesContent(framesContentEdit.getText().toString());

        component.setDescription(descriptionEdit.getText().toString());

        // Current apiary
        component.setApiaryId(settings.getCurrentApiaryId());

        int resMessage;
        // Insert or update?
        if (hiveComponentId == null) {
            ActionRecord hive_component = this.insertComponent(component);
            // Keeping the new id makes pushCreate log under it and makes the next save take the
            // update branch instead of inserting again.
            hiveComponentId = hive_component.getId();
            // Sync queue
            pushCreate(hive_component);
            resMessage = R.string.dialog_saved;
        } else {
            // The local update comes first, then the same record is queued for sync.
            updateLocal(component);
            pushUpdate(component);
            resMessage = R.string.dialog_updated;
        }
        // Confirm
        Toast.makeText(this, getString(resMessage), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The ids and the date are saved, since the date view does not keep its text. The other
        // field contents are left to the views' own state.
        savedInstanceState.putString("hive_component_id_saved", hiveComponentId);
        savedInstanceState.putString("hive_component_hive_id_saved", hiveId);
        savedInstanceState.putString("hive_component_hive_no_saved", hiveNo);
        savedInstanceState.putString("hive_component_date_saved", dateView.getText().toString());
        super.onSaveInstanceState(savedInstanceState);
    }
}
