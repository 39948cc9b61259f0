/*
 * Shows a form for one veterinary check of the current apiary. It loads the check when an id
 * arrives in the intent, writes it back on save and removes it on delete. Each database step opens
 * its own ApiaryDatabase and closes it again. Each insert, update or delete is followed by the
 * matching SyncManager log call under the "veterinarychecks" collection. The field checkId ties
 * the flow together: null means a new record, and once the first save assigns it, later saves
 * update that record and the delete button appears. The date comes from DateDialog, which calls
 * back into onDateSelected.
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
import com.soltavia.apiarybook.model2.InspectionRecord;
import com.soltavia.apiarybook.sync.SyncManager;
import com.soltavia.apiarybook.util.AppPreferences;
import com.soltavia.apiarybook.util.KeyboardUtils;

public class VeterinaryCheckActivity extends AppCompatActivity implements DateDialog.OnDateSelectedListener {
    private Button saveButton;
    private Button deleteButton;
    private TextView dateView;
    private EditText examinedField;
    private EditText conditionField;
    private EditText samplesField;
    private EditText conclusionField;
    private EditText personField;
    /**
     * Created in onCreate; saveCheck reads the apiary id from it and the tip dialog writes through
     * it, so both only work after onCreate has run.
     */
    private AppPreferences prefs = null;
    /**
     * Null until a record is loaded or first inserted. saveCheck uses it to choose between insert
     * and update, and the delete path and the sync log calls read it.
     */
    private String checkId;

    /**
     * Opens a fresh database connection for this one lookup and closes it before returning the
     * record to onCreate, which fills the form from it.
     */
    private InspectionRecord loadCheck(String id) {
        ApiaryDatabase database = new ApiaryDatabase(this);
        database.openDatabase();
        InspectionRecord item = database.findVeterinaryCheck(id);
        database.close();
        return item;
    }

    /**
     * Writes the edited record back under its existing id; reached only when checkId is already
     * set.
     */
    private void updateCheck(InspectionRecord item) {
        ApiaryDatabase database = new ApiaryDatabase(this);
        database.openDatabase();
        database.updateVeterinaryCheck(item);
        database.close();
    }

    /**
     * Returns the stored copy, and saveCheck keeps its id in checkId so that later saves become
     * updates.
     */
    private InspectionRecord insertCheck(InspectionRecord item) {
        ApiaryDatabase database = new ApiaryDatabase(this);
        database.openDatabase();
        InspectionRecord savedItem = database.insertVeterinaryCheck(item);
        database.close();
        return savedItem;
    }

    /**
     * The id is kept as text but the database call takes an int, so it must be a decimal number;
     * Integer.parseInt throws NumberFormatException otherwise.
     */
    private void deleteCheck(String id) {
        ApiaryDatabase database = new ApiaryDatabase(this);
        database.openDatabase();
        database.deleteVeterinaryCheck(Integer.parseInt(id));
        database.close();
    }

    private void onSaveClick(View view) {
        KeyboardUtils.hideKeyboard(this);
        // A check without a date is never stored: an empty date text only shows the
        // action_not_date toast.
        if (TextUtils.isEmpty(dateView.getText().toString())) {
            Toast.makeText(VeterinaryCheckActivity.this, getString(R.string.action_not_date), Toast.LENGTH_SHORT).show();
        } else {
            saveCheck();
        }
    }

    private void onDeleteClick(View view) {
        // Nothing happens for an unsaved record. Yes runs confirmDelete and No only closes the
        // dialog.
        if (checkId != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.app_name));
            builder.setMessage(getString(R.string.dialog_sure));
            builder.setPositiveButton(getString(R.string.dialog_yes), (dialog, whichButton) -> confirmDelete(dialog, whichButton));
            builder.setNegativeButton(getString(R.string.dialog_no), (dialog, whichButton) -> onDeleteDismissed(dialog, whichButton));
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    private void onDeleteDismissed(DialogInterface dialog, int whichButton) {
        dialog.dismiss();
    }

    /**
     * Closing the tip stores through AppPreferences that it has been seen, then closes the dialog.
     */
    private void onTipDismissed(DialogInterface dialog, int whichButton) {
        prefs.setVeterinaryCheckTip(true);
        dialog.dismiss();
    }
    /**
     * Builds a new record from the current form text on each save instead of editing the loaded
     * one. Every field therefore comes from the screen, and the apiary id comes from preferences
     * rather than from the loaded record.
     */
    private void saveCheck() {
        int resultMessageId;
        InspectionRecord check = new InspectionRecord();
        check.setId(checkId);
        check.setCheckDate(dateView.getText().toString());
        check.setExamined(examinedField.getText().toString());
        check.setCondition(conditionField.getText().toString());
        check.setSamples(samplesField.getText().toString());
        check.setConclusion(conclusionField.getText().toString());
        check.setPerson(personField.getText().toString());
        check.setApiaryId(prefs.getCurrentApiaryId());
        // A null id means the record was never stored: insert it, keep its new id, show delete and
        // log a create. Otherwise update it in place and log an update.
        if (checkId == null) {
            InspectionRecord savedRecord = insertCheck(check);
            // Assigned before uploadCheck because that helper reads the checkId field, not the
            // record's id.
            checkId = savedRecord.getId();
            deleteButton.setVisibility(Button.VISIBLE);
            uploadCheck(savedRecord);
            resultMessageId = R.string.dialog_saved;
        } else {
            updateCheck(check);
            updateCheckSync(check);
            resultMessageId = R.string.dialog_updated;
        }
        Toast.makeText(VeterinaryCheckActivity.this, getString(resultMessageId), Toast.LENGTH_SHORT).show();
    }

    /**
     * Deletes from the database before logging the delete, then closes the screen, since no record
     * remains to show.
     */
    private void confirmDelete(DialogInterface dialog, int whichButton) {
        deleteCheck(checkId);
        removeFromSync(checkId);
        dialog.dismiss();
        VeterinaryCheckActivity.this.finish();
    }


    /**
     * The three sync helpers pass the collection name "veterinarychecks" to SyncManager. Create
     * and update use the checkId field, and delete uses the id it is given.
     */
    private void uploadCheck(InspectionRecord item) {
        new SyncManager(this).logCreate("veterinarychecks", checkId, item);
    }

    private void updateCheckSync(InspectionRecord item) {
        new SyncManager(this).logUpdate("veterinarychecks", checkId, item);
    }

    private void removeFromSync(String id) {
        new SyncManager(this).logDelete("veterinarychecks", id);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_veterinary_check);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        prefs = new AppPreferences(this);
        Intent intent = getIntent();
        checkId = intent.getStringExtra("id");
        // A saved state overrides the intent extra. A record first inserted on this screen is
        // therefore still updated, not inserted again, after the activity is recreated.
        if (savedInstanceState != null) checkId = savedInstanceState.getString("veterinary_checks_id_saved");
        InspectionRecord item;
        if (checkId != null) {
            item = loadCheck(checkId);
        } else {
            item = new InspectionRecord();
        }
        dateView = findViewById(R.id.veterinary_check_date);
        dateView.setOnClickListener(view -> showDatePicker(view));
        examinedField = findViewById(R.id.veterinary_check_examined);
        conditionField = findViewById(R.id.veterinary_check_condition);
        samplesField = findViewById(R.id.veterinary_check_samples);
        conclusionField = findViewById(R.id.veterinary_check_conclusion);
        personField = findViewById(R.id.veterinary_check_person);
        dateView.setText(item.getCheckDate());
        // Only the id and date are kept in the saved state. The text fields are filled from the
        // loaded record, or left empty for a new one.
        if (savedInstanceState != null) dateView.setText(savedInstanceState.getString("veterinary_checks_date_saved", item.getCheckDate()));
        examinedField.setText(item.getExamined());
        conditionField.setText(item.getCondition());
        samplesField.setText(item.getSamples());
        conclusionField.setText(item.getConclusion());
        personField.setText(item.getPerson());
        saveButton = findViewById(R.id.veterinary_check_button_save);
        saveButton.setOnClickListener(view -> onSaveClick(view));
        deleteButton = findViewById(R.id.veterinary_check_button_delete);
        deleteButton.setOnClickListener(view -> onDeleteClick(view));
        // Delete is offered only for a stored record.
        if (checkId != null) deleteButton.setVisibility(Button.VISIBLE);
    }

    /**
     * Hands the current date text to the dialog as its starting value. The controlAsText value
     * "date" comes back in onDateSelected, which ignores it because this screen has a single date
     * field.
     */
    private void showDatePicker(View view) {
        DateDialog dateDialog = new DateDialog();
		Bundle bundle = new Bundle();
		bundle.putString("dateAsText", dateView.getText().toString());
        bundle.putString("controlAsText", "date");
		dateDialog.setArguments(bundle);
        dateDialog.show(getSupportFragmentManager(), "datePicker");
    }

    @Override
    public void onDateSelected(String dateAsText, String controlAsText) {
        setDateText(dateAsText);
    }

    private void setDateText(String selectedText) {
        dateView.setText(selectedText);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.veterinary_check, menu);
        return true;
    }

    /**
     * Handles tip, reminder and Up; any other item goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_tip) {
            showTip();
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



    /**
     * Builds the reminder text from the screen title, adding the examined field when it is not
     * empty. For example, with examined text "H4" the extra reminderTo is the
     * veterinary_check_title text followed by " H4".
     */
    private void openReminder() {
        String title = getString(R.string.veterinary_check_title);
        if (!TextUtils.isEmpty(examinedField.getText().toString())) {
            title +=  " " + examinedField.getText().toString();
        }
        Intent intent = new Intent(this, ReminderActivity.class);
        intent.putExtra("reminderTo", title);
        startActivity(intent);
    }



    /**
     * Shows the tip text in the dialog_tip layout. Only its OK button records the tip as seen,
     * through onTipDismissed.
     */
    private void showTip() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.veterinary_check_title);
        builder.setIcon(R.drawable.ic_veterinary_checks);
        LayoutInflater inflater = getLayoutInflater();
        View tipLayout = inflater.inflate(R.layout.dialog_tip, null);
        TextView tipField = (TextView) tipLayout.findViewById(R.id.tip_textView);
        tipField.setText(getText(R.string.veterinary_check_tip));
        builder.setView(tipLayout);
        builder.setPositiveButton(R.string.button_ok, (dialog, whichButton) -> onTipDismissed(dialog, whichButton));
        AlertDialog addDialog = builder.create();
        addDialog.show();
    }

    /**
     * Stores the id, which the first save may have set, and the picked date so that onCreate can
     * restore them.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString("veterinary_checks_id_saved", checkId);
        savedInstanceState.putString("veterinary_checks_date_saved", dateView.getText().toString());
    }
}
