/*
 * Edits a single treatment record of a hive. It loads an existing record by id, or starts from a
 * blank one, fills the form, and on save writes the record to the local database and logs the
 * change through SyncManager. The two date fields are set through DateDialog, which calls back
 * onDateSelected with the tag "date" or "enddate" to pick the view to update. After the first
 * insert, treatmentId holds the new id, so later saves from the same screen update instead of
 * inserting again. Saved instance state keeps the ids and both date texts.
 */
package com.soltavia.apiarybook;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.soltavia.apiarybook.database.ApiaryDatabase;
import com.soltavia.apiarybook.dialog.DateDialog;
import com.soltavia.apiarybook.model2.TreatmentRecord;
import com.soltavia.apiarybook.sync.SyncManager;
import com.soltavia.apiarybook.util.AppPreferences;
import com.soltavia.apiarybook.util.KeyboardUtils;

public class TreatmentActivity extends AppCompatActivity implements DateDialog.OnDateSelectedListener {
    /**
     * Null means a new, unsaved record; saveTreatment sets it after the first insert.
     */
    private String treatmentId;
    private String hiveId;
    private String hiveNo;

    /**
     * Supplies the current apiary id on save and stores that the tip was acknowledged.
     */
    private AppPreferences helper = null;

    private TextView hiveView;
    private TextView dateView;
    private TextView endDateView;
    private EditText quantityEdit;
    private EditText productEdit;
    private EditText familyNoEdit;
    private EditText familyDosesEdit;
    private EditText diseaseEdit;
    private EditText personEdit;

    private Button saveButton;
    private Button deleteButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_treatment);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        helper = new AppPreferences(this);
        Intent intent = getIntent();
        treatmentId = intent.getStringExtra("id");
        hiveId = intent.getStringExtra("hiveid");
        hiveNo = intent.getStringExtra("hiveno");
        // Saved values replace the intent extras on recreation.
        if (savedInstanceState != null) {
            treatmentId = savedInstanceState.getString("treatment_id_saved");
            hiveId = savedInstanceState.getString("treatment_hive_id_saved");
            hiveNo = savedInstanceState.getString("treatment_hive_no_saved");
        }
        TreatmentRecord treatmentRecord;
        // An id selects a database load; otherwise a blank TreatmentRecord seeds the form.
        if (treatmentId != null) {
            treatmentRecord = loadTreatment(treatmentId);
        }
        else {
            treatmentRecord = new TreatmentRecord();
        }
        hiveView = findViewById(R.id.treatment_hive);
        hiveView.setText(hiveNo);
        dateView = findViewById(R.id.treatment_date);
        dateView.setOnClickListener(view -> onDateClick(view));
        endDateView = findViewById(R.id.treatment_enddate);
        endDateView.setOnClickListener(view -> onEndDateClick(view));
        diseaseEdit = findViewById(R.id.treatment_disease);
        productEdit = findViewById(R.id.treatment_product);
        familyNoEdit = findViewById(R.id.treatment_familyno);
        familyDosesEdit = findViewById(R.id.treatment_familydoses);
        quantityEdit = findViewById(R.id.treatment_quantity);
        personEdit = findViewById(R.id.treatment_person);
        dateView.setText(treatmentRecord.getTreatmentDate());
        endDateView.setText(treatmentRecord.getEndDate());
        // Restores dates picked before recreation; if a key is missing, the loaded record's date
        // is the fallback.
        if (savedInstanceState != null) {
            dateView.setText(savedInstanceState.getString("treatment_date_saved", treatmentRecord.getTreatmentDate()));
            endDateView.setText(savedInstanceState.getString("treatment_end_date_saved", treatmentRecord.getEndDate()));
        }
        diseaseEdit.setText(treatmentRecord.getDisease());
        productEdit.setText(treatmentRecord.getProduct());
        familyNoEdit.setText(treatmentRecord.getFamilyNo());
        familyDosesEdit.setText(treatmentRecord.getFamilyDoses());
        quantityEdit.setText(treatmentRecord.getQuantity());
        personEdit.setText(treatmentRecord.getPerson());
        saveButton = findViewById(R.id.treatment_button_save);
        saveButton.setOnClickListener(view -> onSaveClick(view));
        deleteButton = findViewById(R.id.treatment_button_delete);
        deleteButton.setOnClickListener(view -> onDeleteClick(view));
        // Made visible only when an id exists, since onDeleteClick acts only on stored records.
        if (treatmentId != null) {
            deleteButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.treatment, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_tip) {
            showTipDialog();
            return true;
        }
        if (id == R.id.action_reminder) {
            openReminder();
            return true;
        }
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Date texts are taken from the views, so unsaved date picks are kept too.
        savedInstanceState.putString("treatment_id_saved", treatmentId);
        savedInstanceState.putString("treatment_hive_id_saved", hiveId);
        savedInstanceState.putString("treatment_hive_no_saved", hiveNo);
        savedInstanceState.putString("treatment_date_saved", dateView.getText().toString());
        savedInstanceState.putString("treatment_end_date_saved", endDateView.getText().toString());
    }

    /**
     * Builds the reminder text from the current form, not the stored record; an empty disease or
     * product is skipped. For example, disease "X" with no product gives treatment_title + " " +
     * reminder_against + " X".
     */
    private void openReminder() {
        String message = getString(R.string.treatment_title);
        if (!TextUtils.isEmpty(diseaseEdit.getText().toString())) {
            message += " " + getString(R.string.reminder_against) + " " + diseaseEdit.getText().toString();
        }
        if (!TextUtils.isEmpty(productEdit.getText().toString())) {
            message += " " + getString(R.string.reminder_using) + " " + productEdit.getText().toString();
        }
        Intent intent = new Intent(this, ReminderActivity.class);
        intent.putExtra("reminderTo", message);
        startActivity(intent);
    }

    @Override
    public void onDateSelected(String dateAsText, String controlAsText) {
        // Tags match those set in onDateClick and onEndDateClick; any other tag changes nothing.
        if (controlAsText.equals("date") ) {
            dateView.setText(dateAsText);
        }
        if (controlAsText.equals("enddate") ) {
            endDateView.setText(dateAsText);
        }
    }

    private void showTipDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.treatment_title);
        builder.setIcon(R.drawable.ic_treatments);
        LayoutInflater inflater = getLayoutInflater();
        View customView = inflater.inflate(R.layout.dialog_tip, null);
        TextView tipText = (TextView) customView.findViewById(R.id.tip_textView);
        tipText.setText(getText(R.string.treatment_tip));
        builder.setView(customView);
        builder.setPositiveButton(R.string.button_ok, (dialog, which) -> onTipDismiss(dialog, which));
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void onTipDismiss(DialogInterface dialogInterface, int which) {
        // Records the acknowledgement through the preferences helper before closing the dialog.
        helper.setTreatmentTip(Boolean.TRUE);
        dialogInterface.dismiss();
    }

    private void onDateClick(View view) {
        // Passes the field's current text as the starting date and "date" as the tag that
        // onDateSelected uses to route the result.
        DateDialog newFragment = new DateDialog();
        Bundle args = new Bundle();
        args.putString("dateAsText", dateView.getText().toString());
        args.putString("controlAsText", "date");
        newFragment.setArguments(args);
        newFragment.show(getSupportFragmentManager(), "datePicker");
    }

    private void onEndDateClick(View view) {
        // Same as onDateClick, but tagged "enddate" so the result lands in the end-date view.
        DateDialog newFragment = new DateDialog();
        Bundle args = new Bundle();
        args.putString("dateAsText", endDateView.getText().toString());
        args.putString("controlAsText", "enddate");
        newFragment.setArguments(args);
        newFragment.show(getSupportFragmentManager(), "datePicker");
    }

    private void onSaveClick(View view) {
        KeyboardUtils.hideKeyboard(this);
        // Only the start date is required; the end date and the text fields may be empty.
        if (TextUtils.isEmpty(dateView.getText().toString())) {
            Toast toast = Toast.makeText(this, getString(R.string.action_not_date), Toast.LENGTH_SHORT);
            toast.show();
            return;
        }
        saveTreatment();
    }

    private void onDeleteClick(View view) {
        // Does nothing for a new record.
        if (treatmentId != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.app_name));
            builder.setMessage(getString(R.string.dialog_sure));
            builder.setPositiveButton(getString(R.string.dialog_yes), (dialog, which) -> confirmDelete(dialog, which));
            builder.setNegativeButton(getString(R.string.dialog_no), (dialog, which) -> dialog.dismiss());
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    private void confirmDelete(DialogInterface dialog, int which) {
        // Deletes locally, then logs the deletion for sync, then closes the screen.
        deleteLocal(treatmentId);
        syncDelete(treatmentId);
        dialog.dismiss();
        finish();
    }

    private TreatmentRecord loadTreatment(String treatmentId) {
        ApiaryDatabase db = new ApiaryDatabase(this);
        db.openDatabase();
        TreatmentRecord treatmentRecord = db.findTreatment(treatmentId);
        db.close();
        return treatmentRecord;
    }

    private void saveTreatment() {
        // Builds a new record entirely from the form rather than editing the loaded one, so every
        // field reflects the views. The hive comes from the intent and the apiary from
        // preferences. The screen stays open after saving.
        TreatmentRecord treatmentRecord = new TreatmentRecord();
        treatmentRecord.setId(treatmentId);
        treatmentRecord.setTreatmentDate(dateView.getText().toString());
        treatmentRecord.setEndDate(endDateView.getText().toString());
        treatmentRecord.setDisease(diseaseEdit.getText().toString());
        treatmentRecord.setProduct(productEdit.getText().toString());
        treatmentRecord.setFamilyNo(familyNoEdit.getText().toString());
        treatmentRecord.setFamilyDoses(familyDosesEdit.getText().toString());
        treatmentRecord.setQuantity(quantityEdit.getText().toString());
        treatmentRecord.setPerson(personEdit.getText().toString());
        treatmentRecord.setHiveId(hiveId);
        treatmentRecord.setApiaryId(helper.getCurrentApiaryId());
        int messageId;
        if (treatmentId == null) {
            treatmentRecord = insertLocal(treatmentRecord);
            // Must be set before syncCreate, which logs under the treatmentId field rather than
            // reading the record's id.
            treatmentId = treatmentRecord.getId();
            syncCreate(treatmentRecord);
            messageId = R.string.dialog_saved;
        }
        else {
            updateLocal(treatmentRecord);
            syncUpdate(treatmentRecord);
            messageId = R.string.dialog_updated;
        }
        Toast toast = Toast.makeText(this, getString(messageId), Toast.LENGTH_SHORT);
        toast.show();
    }

    private void deleteLocal(String treatmentId) {
        ApiaryDatabase db = new ApiaryDatabase(this);
        db.openDatabase();
        // The id must be a decimal integer string; Integer.parseInt throws NumberFormatException
        // otherwise.
        db.deleteTreatment(Integer.parseInt(treatmentId));
        db.close();
    }

    private TreatmentRecord insertLocal(TreatmentRecord treatmentRecord) {
        ApiaryDatabase db = new ApiaryDatabase(this);
        db.openDatabase();
        // The record returned by insertTreatment carries the id that saveTreatment then adopts.
        treatmentRecord = db.insertTreatment(treatmentRecord);
        db.close();
        return treatmentRecord;
    }

    private void updateLocal(TreatmentRecord treatmentRecord) {
        ApiaryDatabase db = new ApiaryDatabase(this);
        db.openDatabase();
        db.updateTreatment(treatmentRecord);
        db.close();
    }

    private void syncCreate(TreatmentRecord record) {
        SyncManager sync = new SyncManager(this);
        // Logged under the "treatments" collection, keyed by the treatmentId field.
        sync.logCreate("treatments", treatmentId, record);
    }

    private void syncUpdate(TreatmentRecord record) {
        SyncManager sync = new SyncManager(this);
        // Same collection and key as syncCreate.
        sync.logUpdate("treatments", treatmentId, record);
    }

    private void syncDelete(String id) {
        SyncManager sync = new SyncManager(this);
        sync.logDelete("treatments", id);
    }
}
