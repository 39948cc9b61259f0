/*
 * Edits one varroa mite test for a hive, saving it in the device database and logging each change
 * for sync. onCreate takes the record id, hive id and hive number from the intent, or from saved
 * state after a recreation. It loads the record when an id exists, or starts from a blank one, and
 * maps the stored level, method and infestation strings to spinner positions through resource
 * value arrays. Saving requires a date; saveForm inserts when the id is null and keeps the
 * returned id, so later saves update and log an update instead of a create. Delete asks for
 * confirmation, removes the local row, logs a delete and closes.
 */
package com.soltavia.apiarybook;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.soltavia.apiarybook.dialog.DateDialog;
import com.soltavia.apiarybook.database.ApiaryDatabase;
import com.soltavia.apiarybook.model2.VarroaTest;
import com.soltavia.apiarybook.sync.SyncManager;
import com.soltavia.apiarybook.util.AppPreferences;
import com.soltavia.apiarybook.util.KeyboardUtils;

import java.util.Arrays;

/**
 * Receives the date picked in DateDialog through onDateSelected.
 */
public class VarroaMiteActivity extends AppCompatActivity implements DateDialog.OnDateSelectedListener {

    /**
     * Null for a new record until the first save. deleteRecord parses it as an integer, so a
     * stored id must be numeric.
     */
    private String id;
    private String hiveId;
    private String hiveNo;
    /**
     * These arrays run parallel to the spinner entries: saveForm stores the value at the selected
     * position, and onCreate finds a position from a stored value, so each array needs at least as
     * many items as its spinner.
     */
    private String[] methodValues;
    private String[] infestationValues;
    private String[] levelValues;

    private AppPreferences session = null;

    // Controls.
    private TextView hiveView;
    private TextView dateView;
    private EditText numberEdit;
    private Spinner methodSpinner;
    private Spinner levelSpinner;
    private Spinner infestationSpinner;
    private EditText descriptionEdit;
    private Button saveButton;
    private Button deleteButton;

    /* Save into server */
    private void pushToServer(VarroaTest record) {
        // Logs a create under "varroamites" using this.id, which saveForm has just set from the
        // inserted record.
        SyncManager sync = new SyncManager(VarroaMiteActivity.this);
        sync.logCreate("varroamites", id, record);
    }

    /* Save into database */
    private VarroaTest saveRecord(VarroaTest record) {
        // Save on device database.
        ApiaryDatabase database = new ApiaryDatabase(VarroaMiteActivity.this);
        // The database is opened and closed around each single operation; no connection is kept
        // between calls.
        database.openDatabase();
        // Insert record.
        VarroaTest newRecord = database.insertVarroaMite(record);
        database.close();
        // Return record.
        return newRecord;
    }

    /* Delete from server */
    private void deleteFromServer(String varroaMiteId) {
        SyncManager sync = new SyncManager(VarroaMiteActivity.this);
        sync.logDelete("varroamites", varroaMiteId);
    }

    /* Delete from db */
    private void deleteRecord(String varroaMiteId) {
        // Delete from device database.
        ApiaryDatabase database = new ApiaryDatabase(VarroaMiteActivity.this);
        database.openDatabase();
        // Integer.parseInt throws NumberFormatException for a non-numeric id, and this method does
        // not catch it.
        database.deleteVarroaMite(Integer.parseInt(varroaMiteId));
        database.close();
    }

    /* Load from database */
    private VarroaTest loadRecord(String varroaMiteId) {
        ApiaryDatabase database = new ApiaryDatabase(VarroaMiteActivity.this);
        database.openDatabase();
        // Looked up by the string id, unlike the integer used for deletion.
        VarroaTest varroaMite = database.findVarroaMite(varroaMiteId);
        database.close();
        return varroaMite;
    }

    /* Delete record */
    private void onDeleteConfirmed(DialogInterface dialog, int id) {
        // Delete from database.
        deleteRecord(this.id);
        // Delete online.
        deleteFromServer(this.id);
        // The dialog is dismissed only after both the local delete and the sync log, then the
        // screen closes.
        dialog.dismiss();
        // Close activity.
        finish();
    }

    /* On date clicked */
    private void onDateClicked(View v) {
        // Date dialog.
        DateDialog date = new DateDialog();
        // Date object to send date.
        Bundle dateBundle = new Bundle();
        // Current date.
        dateBundle.putString("dateAsText", dateView.getText().toString());
        // Control to set date.
        dateBundle.putString("controlAsText", "date");
        // Set object to DateDialog class.
        date.setArguments(dateBundle);
        // Show dialog.
        date.show(getSupportFragmentManager(), "datePicker");
    }

    /* On save clicked */
    private void onSaveClicked(View v) {
        // Hide the keyboard.
        KeyboardUtils.hideKeyboard(VarroaMiteActivity.this);
        // Check date
        if (TextUtils.isEmpty(dateView.getText().toString())) {
            // Show message.
            Toast.makeText(VarroaMiteActivity.this, getString(R.string.action_not_date), Toast.LENGTH_SHORT).show();
        } else {
            // Save record.
            saveForm();
        }
    }

    /* User clicks delete */
    private void onDeleteClicked(View v) {
        // Show dialog if it's existing record.
        if (id != null) {
            // Confirm delete action.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // Nothing happens when id is null; the confirmation applies only to saved records.
            builder.setTitle(getString(R.string.app_name));
            builder.setMessage(getString(R.string.dialog_sure));
            // Add the delete button and its functionality.
            builder.setPositiveButton(getString(R.string.dialog_yes), (dialog, id) -> onDeleteConfirmed(dialog, id));
            builder.setNegativeButton(getString(R.string.dialog_no), (dialog, id) -> {
                dialog.dismiss();
            });
            // The negative button only dismisses the dialog, leaving the record as it was.
            final AlertDialog alert = builder.create();
            // Show delete confirmation.
            alert.show();
        };
    }

    /* On tip dismissed */
    private void onTipDismissed(DialogInterface dialog, int id) {
        // Set tip shown.
        session.setVarroaMiteTip(true);
        // Close dialog.
        dialog.dismiss();
    }

    /* Save form */
    private void saveForm() {
        // Entity to save
        VarroaTest varroaMite = new VarroaTest();
        // Check new or update.
        varroaMite.setId(this.id);
        // The date is read as displayed text, which the save button has already checked is not
        // empty.
        varroaMite.setVarroaDate(dateView.getText().toString());
        varroaMite.setNumber(numberEdit.getText().toString());
        // The spinner position indexes the values array; for example, position 2 stores
        // levelValues[2], not the displayed label.
        varroaMite.setLevel(levelValues[levelSpinner.getSelectedItemPosition()]);
        varroaMite.setMethod(methodValues[methodSpinner.getSelectedItemPosition()]);
        varroaMite.setInfestation(infestationValues[infestationSpinner.getSelectedItemPosition()]);
        varroaMite.setDescription(descriptionEdit.getText().toString());
        // The apiary comes from the session's current apiary, not from the intent.
        varroaMite.setApiaryId(session.getCurrentApiaryId());
        varroaMite.setHiveId(this.hiveId);
        // Check save or update.
        int message = R.string.dialog_updated;
        // Save varroa mite.
        if (this.id == null) {
            // Save on mobile.
            VarroaTest record = saveRecord(varroaMite);
            // Keeping the new id means a second save updates this row instead of inserting a
            // duplicate, and onSaveInstanceState preserves it across recreation.
            this.id = record.getId();
            // Save online.
            pushToServer(record);
            // The toast reads "saved" for an insert and "updated" otherwise.
            message = R.string.dialog_saved;
        } else {
            // Save on mobile.
            updateRecord(varroaMite);
            // Update online.
            updateOnServer(varroaMite);
        }
        // Show message.
        Toast.makeText(VarroaMiteActivity.this, getString(message), Toast.LENGTH_SHORT).show();
    }

    /* Open reminder */
    private void openReminder() {
        // Reminder text.
        String reminderText = getString(R.string.reminder_check) + " " + getString(R.string.varroa_mite_title);
        // The reminder text is the check prefix, a space and the varroa mite title, passed as
        // "reminderTo".
        Intent intent = new Intent(VarroaMiteActivity.this, ReminderActivity.class);
        intent.putExtra("reminderTo", reminderText);
        startActivity(intent);
    }

    /* Show tip dialog */
    private void showTipDialog() {

        // Build dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The tip dialog uses a custom layout whose text view shows the varroa mite tip.
        builder.setTitle(R.string.varroa_mite_title);
        builder.setIcon(R.drawable.ic_hives);
        // Get custom user layout/view for the tip dialog.
        View view = getLayoutInflater().inflate(R.layout.dialog_tip, null);
        // The inflated view is looked up directly, because it is not yet attached to the dialog.
        TextView textView = (TextView) view.findViewById(R.id.tip_textView);
        textView.setText(getText(R.string.varroa_mite_tip));
        // Set view to the dialog.
        builder.setView(view);

        // Add OK button.
        builder.setPositiveButton(R.string.button_ok, (dialog, id) -> {
            // Call OK on tip dialog.
            onTipDismissed(dialog, id);
        });

        // Create alert dialog.
        AlertDialog dialog = builder.create();
        // Show tip dialog.
        dialog.show();
    }

    /* Set date */
    private void setDate(String date) {
        // Only the displayed text changes; the date reaches the record when saveForm reads it.
        dateView.setText(date);
    }

    /* Update on server */
    private void updateOnServer(VarroaTest varroaMite) {
        SyncManager sync = new SyncManager(VarroaMiteActivity.this);
        // Uses this.id, which on this path is the id the screen was opened with or assigned by an
        // earlier save.
        sync.logUpdate("varroamites", id, varroaMite);
    }

    /* Update into db */
    private void updateRecord(VarroaTest varroaMite) {
        // Update on device database.
        ApiaryDatabase database = new ApiaryDatabase(VarroaMiteActivity.this);
        database.openDatabase();
        // The entity carries this.id, so the database update targets the loaded record.
        database.updateVarroaMite(varroaMite);
        database.close();
    }

    @Override
    public void onDateSelected(String date, String control) {
        // The control argument is ignored, because this screen has only one date field.
        setDate(date);
    }

    /* Create activity */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The toolbar, session and identifiers are all set up before loadRecord and the form
        // filling that depend on them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_varroa_mite);
        // Set a Toolbar to replace the ActionBar.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Preferences
        session = new AppPreferences(VarroaMiteActivity.this);
        // Get object from intent.
        Intent intent = getIntent();
        // Extras give the record to edit; a missing "id" means a new record.
        this.id = intent.getStringExtra("id");
        this.hiveId = intent.getStringExtra("hiveid");
        this.hiveNo = intent.getStringExtra("hiveno");
        // Get saved values on resume.
        if(savedInstanceState != null) {
            // Set values from saved instance.
            this.id = savedInstanceState.getString("varroa_mite_id_saved");
            // Saved state overrides the intent, so an id assigned by a save before recreation is
            // not lost.
            this.hiveId = savedInstanceState.getString("varroa_mite_hive_id_saved");
            this.hiveNo = savedInstanceState.getString("varroa_mite_hive_no_saved");
        }
        // Get record from database
        VarroaTest varroaMite = null;
        if(this.id != null)
        {
            // An existing record is read from the database to fill the form.
            varroaMite = loadRecord(this.id);
        } else {
            // A blank record lets the same form-filling code run for new tests.
            varroaMite = new VarroaTest();
        }
        // Get resource values.
        Resources res = getResources();
        // The value arrays must be loaded before the index lookups below and before saveForm reads
        // them.
        levelValues = res.getStringArray(R.array.varroa_level_values);
        methodValues = res.getStringArray(R.array.varroa_method_values);
        infestationValues = res.getStringArray(R.array.varroa_infestation_values);
        // Get controls.
        hiveView = (TextView) findViewById(R.id.varroa_mite_hive);
        // The hive number is shown only for display and is not saved with the record.
        hiveView.setText(hiveNo);
        dateView = (TextView) findViewById(R.id.varroa_mite_date);
        // Tapping the date opens DateDialog, seeded with the date currently shown.
        dateView.setOnClickListener(view -> onDateClicked(view));
        numberEdit = (EditText) findViewById(R.id.varroa_mite_number);
        levelSpinner = (Spinner) findViewById(R.id.varroa_mite_level);
        methodSpinner = (Spinner) findViewById(R.id.varroa_mite_method);
        infestationSpinner = (Spinner) findViewById(R.id.varroa_mite_infestation);
        descriptionEdit = (EditText) findViewById(R.id.varroa_mite_description);
        // Field data
        dateView.setText(varroaMite.getVarroaDate());
        if(savedInstanceState != null) {
            // Restores a date picked but not saved before recreation, falling back to the record's
            // date.
            dateView.setText(savedInstanceState.getString("varroa_mite_date_saved", varroaMite.getVarroaDate()));
        }
        numberEdit.setText(varroaMite.getNumber());
        // indexOf returns -1 when the stored value is absent or null, as for a new record, and the
        // spinner then keeps its default position.
        int levelIndex = Arrays.asList(levelValues).indexOf(varroaMite.getLevel());
        if(levelIndex != -1){
            levelSpinner.setSelection(levelIndex);
        }
        int methodIndex = Arrays.asList(methodValues).indexOf(varroaMite.getMethod());
        if(methodIndex != -1){
            methodSpinner.setSelection(methodIndex);
        }
        int infestationIndex = Arrays.asList(infestationValues).indexOf(varroaMite.getInfestation());
        if(infestationIndex != -1){
            infestationSpinner.setSelection(infestationIndex);
        }
        // Number and description are shown as stored text.
        descriptionEdit.setText(varroaMite.getDescription());
        // Button save
        saveButton = (Button) findViewById(R.id.varroa_mite_button_save);
        // Saving checks the date, then inserts or updates through saveForm.
        saveButton.setOnClickListener(view -> onSaveClicked(view));
        // Button delete
        deleteButton = (Button) findViewById(R.id.varroa_mite_button_delete);
        deleteButton.setOnClickListener(view -> onDeleteClicked(view));
        // Check if it is an existing record.
        if(this.id != null) {
            // Visibility is set only here at creation, so a record first saved on this screen does
            // not show the delete button until the screen is reopened.
            deleteButton.setVisibility(View.VISIBLE);
        }
    }

    /* Create options menu */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Options menu.
        getMenuInflater().inflate(R.menu.varroa_mite, menu);
        // The menu supplies the tip and reminder actions handled in onOptionsItemSelected.
        return true;
    }

    /* Options item select */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == R.id.action_tip) {
            // The tip can be shown at any time from the menu.
            showTipDialog();
            return true;
        }
        // Add reminder
        if (id == R.id.action_reminder) {
            openReminder();
            return true;
        }
        // The up arrow closes the screen without saving.
        if (id == android.R.id.home) {
            this.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /* Save instance state */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Values to save.
        savedInstanceState.putString("varroa_mite_id_saved", this.id);
        savedInstanceState.putString("varroa_mite_hive_id_saved", this.hiveId);
        savedInstanceState.putString("varroa_mite_hive_no_saved", this.hiveNo);
        // These keys must match the ones onCreate reads; the date is saved so that an edit made
        // before recreation survives.
        savedInstanceState.putString("varroa_mite_date_saved", dateView.getText().toString());
        // Call super of sub
        super.onSaveInstanceState(savedInstanceState);
    }

}
