package com.soltavia.apiarybook;

import android.content.DialogInterface;
import android.content.Intent;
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

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.soltavia.apiarybook.database.ApiaryDatabase;
import com.soltavia.apiarybook.dialog.DateDialog;
import com.soltavia.apiarybook.model2.WeightRecord;
import com.soltavia.apiarybook.sync.SyncManager;
import com.soltavia.apiarybook.util.AppPreferences;
import com.soltavia.apiarybook.util.KeyboardUtils;

import java.util.Arrays;

/**
 * Adds, updates, and deletes details about the hive weight.
 */

public class HiveWeightActivity extends AppCompatActivity implements DateDialog.OnDateSelectedListener {

    private TextView hiveNoView;
    private TextView dateView;

    private Spinner unitSpinner;
    private EditText quantityEdit;
    private EditText descriptionEdit;

    private Button saveButton;
    private Button deleteButton;

    private String hiveId = null;
    private String hiveNo = null;
    /**
     * Null means a new record; set to the database id after the first insert.
     */
    private String weightId = null;

    private String[] unitValues;

    // Session object
    private AppPreferences session = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hive_weight);

        // Instantiate session object
        session = new AppPreferences(HiveWeightActivity.this);

        //Instantiate toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Get action bar
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);

        // Get passed object
        Intent i = getIntent();
        weightId = i.getStringExtra("id");
        hiveId = i.getStringExtra("hiveid");
        hiveNo = i.getStringExtra("hiveno");

        // Check saved state
        if (savedInstanceState != null) {
            // Get the saved values
            weightId = savedInstanceState.getString("hive_weight_id_saved");
            // Saved values take precedence over the intent extras on recreation. weightId is among
            // them, so a record inserted before a rotation is still updated rather than inserted
            // again.
            hiveId = savedInstanceState.getString("hive_weight_hive_id_saved");
            hiveNo = savedInstanceState.getString("hive_weight_hive_no_saved");
        }

        // Declare weight object
        WeightRecord weightRecord = null;

        // Check if object exists
        if (weightId != null) {
            // Load object
            weightRecord = loadWeight(weightId);
        } else {
            // Create new object
            weightRecord = new WeightRecord();
        }

        // Assign list of values
        unitValues = getResources().getStringArray(R.array.hive_weight_unit_values);

        // Assign controls
        hiveNoView = (TextView) findViewById(R.id.hive_weight_hive);
        hiveNoView.setText(hiveNo);
        // Date view
        dateView = (TextView) findViewById(R.id.hive_weight_date);
        // Assign click listener
        dateView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Show date dialog
                showDatePicker(v);
            } // onClick
        });

        // Assign unit spinner
        unitSpinner = (Spinner) findViewById(R.id.hive_weight_unit);
        quantityEdit = (EditText) findViewById(R.id.hive_weight_quantity);
        descriptionEdit = (EditText) findViewById(R.id.hive_weight_description);

        // The controls are filled from the stored record when editing, or from a newly constructed
        // WeightRecord when adding.
        dateView.setText(weightRecord.getWeightDate());
        if (savedInstanceState != null) {
            dateView.setText(savedInstanceState.getString("hive_weight_date_saved", weightRecord.getWeightDate()));
        }
        // Get index of the value
        int index = Arrays.asList(unitValues).indexOf(weightRecord.getUnit());
        // A stored unit missing from the value list leaves the spinner at its default selection.
        if (index != -1) {
            // Select value
            unitSpinner.setSelection(index);
        }
        quantityEdit.setText(weightRecord.getQuantity());
        quantityEdit.setText(weightRecord.getQuantity());
        descriptionEdit.setText(weightRecord.getDescription());

        // Assign button
        saveButton = (Button) findViewById(R.id.hive_weight_button_save);
        // Assign click listener
        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Save or update
                onSaveClicked(v);
            } // onClick
        });

        // Assign button
        deleteButton = (Button) findViewById(R.id.hive_weight_button_delete);
        // Assign click listener
        deleteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Delete action
                onDeleteClicked(v);
            } // onClick
        });

        // Delete is made visible only when editing a stored record.
        if (weightId != null) {
            // Show button
            deleteButton.setVisibility(View.VISIBLE);
        }

    }


    /**
     * Create options menu in the tool bar
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.hive_weight, menu);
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

            case android.R.id.home:

                // Navigate up
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        } // Switch

    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        // Keys must match those read back in onCreate.
        savedInstanceState.putString("hive_weight_id_saved", weightId);
        savedInstanceState.putString("hive_weight_hive_id_saved", hiveId);
        savedInstanceState.putString("hive_weight_hive_no_saved", hiveNo);
        savedInstanceState.putString("hive_weight_date_saved", dateView.getText().toString());

        super.onSaveInstanceState(savedInstanceState);

    } // onSaveInstanceState


    /*
     * Saves a new object to the database.
     */
    private WeightRecord insertWeight(WeightRecord weightRecord) {

        // Instantiate database access
        ApiaryDatabase db = new ApiaryDatabase(HiveWeightActivity.this);
        // The returned record is the one whose id saveWeight stores as weightId.
        db.openDatabase();
        // insert object
        weightRecord = db.insertHiveWeight(weightRecord);
        // Close database connection
        db.close();

        return weightRecord;

    }  // insertWeight


    /*
     * Saves newly inserted data by performing server sync.
     */
    private void syncInsert(WeightRecord weightRecord) {
        // Logs with the weightId field, not the record's own id. saveWeight must therefore assign
        // weightId from the inserted record before calling this.
        new SyncManager(this).logCreate("hiveweights", weightId, weightRecord);
    }  // syncInsert


    /*
     * Deletes selected object
     */
    private void deleteWeight(String id) {

        // Instantiate database access
        ApiaryDatabase db = new ApiaryDatabase(HiveWeightActivity.this);
        // The id is converted with Integer.parseInt, so it must hold a decimal integer; any other
        // text throws NumberFormatException.
        db.openDatabase();
        // Delete object
        db.deleteHiveWeight(Integer.parseInt(id));
        // Close database connection
        db.close();

    }  // deleteWeight


    /*
     * Saves newly deleted data by performing server sync.
     */
    private void syncDelete(String id) {
        new SyncManager(this).logDelete("hiveweights", id);
    }  // syncDelete


    /* 
     * Loads an item from the database
     */
    private WeightRecord loadWeight(String weightId) {

        // Load the object
        WeightRecord weightRecord = null;

        // Instantiate database access
        ApiaryDatabase db = new ApiaryDatabase(HiveWeightActivity.this);
        db.openDatabase();
        weightRecord = db.findHiveWeight(weightId);
        // Close database connection
        db.close();

        return weightRecord;

    } // loadWeight


    /**
     * Deletes the current record.
     */
    private void onDeleteConfirmed(DialogInterface dialog, int id) {

        // Delete parent object
        deleteWeight(weightId);
        // Sync
        syncDelete(weightId);

        // The row is already deleted and the delete logged for sync. Closing the screen keeps it
        // from showing or saving the removed record again.
        dialog.dismiss();

        // Go back
        finish();

    }  // onDeleteConfirmed


    /**
     * Handles click event of the date button.
     */
    private void showDatePicker(View view) {

        // Instantiate the dialog
        DateDialog newFragment = new DateDialog();

        Bundle bundle = new Bundle();
        bundle.putString("dateAsText", dateView.getText().toString());
        // This tag comes back through onDateSelected and must equal the case label there. The
        // shown date is passed along as dateAsText.
        bundle.putString("controlAsText", "hiveWeightDate");
        newFragment.setArguments(bundle);
        // Show dialog
        newFragment.show(getSupportFragmentManager(), "datePicker");

    } // showDatePicker


    /**
     * Handles click event on the save button
     */
    private void onSaveClicked(View view) {

        // Close keyboard
        KeyboardUtils.hideKeyboard(this);

        // Check date
        if (TextUtils.isEmpty(dateView.getText().toString())) {
            // Show a message
            Toast.makeText(HiveWeightActivity.this, getString(R.string.action_not_date), Toast.LENGTH_SHORT).show();

            // Only the date is required; quantity and description may be saved empty.
            return;
        }

        // Save
        saveWeight();


    } // onSaveClicked


    /**
     * Handles click event on the delete button.
     */
    private void onDeleteClicked(View view) {

        // Check if saved
        if (weightId != null) {

            // Create a builder
            AlertDialog.Builder dlgAlert = new AlertDialog.Builder(HiveWeightActivity.this);
            dlgAlert.setTitle(getString(R.string.app_name));
            dlgAlert.setMessage(getString(R.string.dialog_sure));

            // Add buttons to alert
            dlgAlert.setPositiveButton(getString(R.string.dialog_yes),
                    new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) {

                            // Delete item(s)
                            onDeleteConfirmed(dialog, id);

                        } // onClick

                    });
            dlgAlert.setNegativeButton(getString(R.string.dialog_no),
                    new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) {

                            dialog.dismiss();

                        } // onClick

                    });

            // Show alert
            AlertDialog baseDialog = dlgAlert.create();

            baseDialog.show();

        } // If

    } // onDeleteClicked


    /**
     * Saves or updates object.
     */
    private void saveWeight() {

        // Create a new object to be saved
        WeightRecord weightRecord = new WeightRecord();
        // Assing properties
        weightRecord.setId(weightId);
        // A fresh object is built from the controls on every save. weightId is null only before
        // the first insert. Once the insert branch stores the new id, later taps on save update
        // the same record instead of inserting duplicates.
        weightRecord.setWeightDate(dateView.getText().toString());
        weightRecord.setQuantity(quantityEdit.getText().toString());
        // The spinner position indexes unitValues directly, so the spinner entries must be in the
        // same order as hive_weight_unit_values.
        weightRecord.setUnit(unitValues[unitSpinner.getSelectedItemPosition()]);
        weightRecord.setDescription(descriptionEdit.getText().toString());
        weightRecord.setHiveId(hiveId);
        // The apiary id comes from stored preferences, not from the intent.
        weightRecord.setApiaryId(session.getCurrentApiaryId());

        // Show a message
        Toast saveMsg = null;

        // Check id
        if (weightId == null) {
            // Insert new record
            weightRecord = insertWeight(weightRecord);
            // Assign record id
            weightId = weightRecord.getId();
            // Server sync
            syncInsert(weightRecord);
            // Show message
            saveMsg = Toast.makeText(this, getString(R.string.dialog_saved), Toast.LENGTH_SHORT);
        } else {
            // Update the record
            updateWeight(weightRecord);
            // Sync
            syncUpdate(weightRecord);
            saveMsg = Toast.makeText(this, getString(R.string.dialog_updated), Toast.LENGTH_SHORT);
        }

        // Show message
        saveMsg.show();

    } // saveWeight


    /**
     * Shows the hive weight tip dialog.
     */
    private void showTipDialog() {

        // Create a builder
        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(HiveWeightActivity.this);
        dlgAlert.setTitle(R.string.hive_weight_title);
        // Show image
        dlgAlert.setIcon(R.drawable.ic_feeding);

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View view = getLayoutInflater().inflate(R.layout.dialog_tip, null);
        // Assign control
        TextView textView = (TextView) view.findViewById(R.id.tip_textView);
        // Assign text
        textView.setText(getText(R.string.hive_weight_tip));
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


    /*
     * Receives the date picked in the date dialog.
     */
    @Override
    public void onDateSelected(String dateAsText, String controlAsText) {

        // Add date
        switch (controlAsText) {
            // Must match the controlAsText tag set in showDatePicker; any other tag is ignored.
            case "hiveWeightDate":
                // Add value
                dateView.setText(dateAsText);
                break;
        } // Switch

    } // onDateSelected


    /*
     * Updates the object in the database.
     */
    private void updateWeight(WeightRecord weightRecord) {

        // Instantiate datastore
        ApiaryDatabase db = new ApiaryDatabase(HiveWeightActivity.this);
        db.openDatabase();
        // Updates
        db.updateHiveWeight(weightRecord);
        // Close database connection
        db.close();

    }


    /**
     * Synchronizes data updates.
     */
    private void syncUpdate(WeightRecord weightRecord) {
        // Logs under weightId, the same id set on the record in saveWeight.
        new SyncManager(this).logUpdate("hiveweights", weightId, weightRecord);
    }  // syncUpdate


} // HiveWeightActivity
