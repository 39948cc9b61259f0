/*
 * Edits one financial record of the current apiary: date, type, amount and description. A null
 * financialId means a new record; the first save inserts it and keeps the returned id, so later
 * saves update the same row. Each database insert, update or delete is followed by a matching log
 * call to SyncManager under "financials". Dates come from a DateDialog whose result returns
 * through onDateSelected with the tag "financialDate", and the id and date text are saved across
 * recreation.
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
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.soltavia.apiarybook.database.ApiaryDatabase;
import com.soltavia.apiarybook.dialog.DateDialog;
import com.soltavia.apiarybook.model2.FinancialEntry;
import com.soltavia.apiarybook.sync.SyncManager;
import com.soltavia.apiarybook.util.AppPreferences;
import com.soltavia.apiarybook.util.KeyboardUtils;

import java.util.Arrays;
import java.util.List;

public class FinancialActivity extends AppCompatActivity
        implements DateDialog.OnDateSelectedListener {

    /**
     * Null until the record exists in the database; set from the intent, the saved state or the
     * insert result.
     */
    private String financialId;
    private TextView dateView;
    private EditText amountEdit;
    private EditText descriptionEdit;
    private Button saveButton;
    private Button deleteButton;
    private Spinner typeSpinner;
    /**
     * Stored type values, one for each spinner position.
     */
    private String[] financialTypes;
    /**
     * Supplies the current apiary id stamped on every saved entry.
     */
    private AppPreferences preferences = null;

    /**
     * Opens the database, inserts and closes it. saveFinancial uses the returned entry as the
     * source of the new id.
     */
    private FinancialEntry insertFinancial(FinancialEntry financialEntry) {

        ApiaryDatabase apiaryDataSource = new ApiaryDatabase(this);
        apiaryDataSource.openDatabase();
        FinancialEntry newEntry = apiaryDataSource.insertFinancial(financialEntry);
        apiaryDataSource.close();

        return newEntry;
    }

    /**
     * Logs the creation under the financialId field, not the entry's own id, so the field must be
     * set before this call.
     */
    private void syncInsert(FinancialEntry financialEntry) {

        SyncManager sync = new SyncManager(this);
        sync.logCreate("financials", financialId, financialEntry);

    }

    /**
     * The id string must hold a decimal integer, because it is parsed with Integer.parseInt before
     * the delete.
     */
    private void deleteFinancial(String Id) {

        ApiaryDatabase apiaryDataSource = new ApiaryDatabase(this);
        apiaryDataSource.openDatabase();
        apiaryDataSource.deleteFinancial(Integer.parseInt(Id));
        apiaryDataSource.close();

    }

    private void syncDelete(String financialId) {
        SyncManager sync = new SyncManager(this);
        sync.logDelete("financials", financialId);
    }

    private FinancialEntry loadFinancial(String financialId){

        ApiaryDatabase apiaryDataSource = new ApiaryDatabase(this);
        apiaryDataSource.openDatabase();
        FinancialEntry entry = apiaryDataSource.findFinancial(financialId);
        apiaryDataSource.close();

        return entry;
    }

    /**
     * Deletes the row, logs the delete for sync, closes the dialog and leaves the screen.
     */
    private void confirmDelete(DialogInterface dialog, int which) {

        deleteFinancial(financialId);
        syncDelete(financialId);
        dialog.dismiss();
        finish();
    }

    /**
     * Passes the current date text so the picker can start from it. The tag "financialDate" is
     * what applyDate matches when the result comes back.
     */
    private void onDateClick(View view) {
        DateDialog dialog = new DateDialog();
        Bundle args = new Bundle();
        args.putString("dateAsText", dateView.getText().toString());
        args.putString("controlAsText", "financialDate");
        dialog.setArguments(args);
        dialog.show(getSupportFragmentManager(), "datePicker");
    }

    private void onSaveClick(View view) {
        KeyboardUtils.hideKeyboard(this);
        // Only an empty date blocks saving; amount and description are stored as typed.
        if (TextUtils.isEmpty(dateView.getText().toString())) {
            Toast.makeText(this, getString(R.string.action_not_date), Toast.LENGTH_SHORT).show();
        }
        else {
            saveFinancial();
        }
    }

    private void onDeleteClick(View view) {
        // Does nothing for a record that has never been saved.
        if (financialId != null) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setTitle(getString(R.string.app_name));
            dialogBuilder.setMessage(getString(R.string.dialog_sure));
            dialogBuilder.setPositiveButton(getString(R.string.dialog_yes),
                    (dialog, which) -> confirmDelete(dialog, which));
            dialogBuilder.setNegativeButton(getString(R.string.dialog_no),
                    (dialog, which) -> dialog.dismiss());
            AlertDialog alert = dialogBuilder.create();
            alert.show();
        }
    }

    /**
     * Builds the entry from the form. It inserts when there is no id yet and updates otherwise,
     * then logs the change for sync and shows a saved or updated toast.
     */
    private void saveFinancial() {

        int message;

        FinancialEntry newEntry = new FinancialEntry();
        newEntry.setId(financialId);
        newEntry.setFinancialDate(dateView.getText().toString());
        // The type is the value at the spinner's position, not its displayed text.
        newEntry.setType(financialTypes[typeSpinner.getSelectedItemPosition()]);
        newEntry.setAmount(amountEdit.getText().toString());
        // Currency is always stored as an empty string.
        newEntry.setCurrency("");
        newEntry.setDescription(descriptionEdit.getText().toString());

        String apiaryId = preferences.getCurrentApiaryId();
        newEntry.setApiaryId(apiaryId);

        if (financialId == null) {

            // create new entry
            newEntry = insertFinancial(newEntry);
            // Must come before syncInsert, which logs under this field, and makes the next save an
            // update.
            financialId = newEntry.getId();
            syncInsert(newEntry);
            message = R.string.dialog_saved;
        }
        else {

            // update existing entry
            updateFinancial(newEntry);
            syncUpdate(newEntry);
            message = R.string.dialog_updated;
        }

        Toast.makeText(this, getString(message), Toast.LENGTH_SHORT).show();
    }

    private void showTip() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(R.string.financial_title);
        dialogBuilder.setIcon(R.drawable.ic_financial);

        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_tip, null);
        TextView textView = dialogView.findViewById(R.id.tip_textView);
        textView.setText(getText(R.string.financial_tip));
        dialogBuilder.setView(dialogView);

        dialogBuilder.setPositiveButton(R.string.button_ok,
                (dialog, id) -> dialog.dismiss());
        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }

    // when user selects date from dialog
    private void applyDate(String dateText, String controlAsText) {

        if (controlAsText.equals("financialDate")) {
            dateView.setText(dateText);
        }

    }

    /**
     * Updates the stored row from the entry, matched by the id set in saveFinancial.
     */
    private void updateFinancial(FinancialEntry entry) {

        ApiaryDatabase apiaryDataSource = new ApiaryDatabase(this);
        apiaryDataSource.openDatabase();
        apiaryDataSource.updateFinancial(entry);
        apiaryDataSource.close();

    }

    private void syncUpdate(FinancialEntry entry) {
        SyncManager sync = new SyncManager(this);
        // Logs under the financialId field, which equals the id set on the entry being saved.
        sync.logUpdate("financials", financialId, entry);
    }

    @Override
    public void onDateSelected(String dateText, String controlAsText) {
        applyDate(dateText, controlAsText);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_financial);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        preferences = new AppPreferences(this);

        Intent intent = getIntent();
        financialId = intent.getStringExtra("id");

        // A saved id overrides the intent extra, so a record inserted before recreation is
        // reloaded and updated instead of inserted again.
        if (savedInstanceState != null){
            financialId = savedInstanceState.getString("financial_id_saved");
        }

        FinancialEntry financialEntry;

        if (financialId != null) {
            // existing financial entry
            financialEntry = loadFinancial(financialId);
        }
        else {
            // new financial entry
            financialEntry = new FinancialEntry();
        }

        // get values from string arrays
        financialTypes = getResources().getStringArray(R.array.financial_type_values);

        dateView = findViewById(R.id.financial_date);
        dateView.setOnClickListener(v -> onDateClick(v));

        amountEdit = findViewById(R.id.financial_amount);
        descriptionEdit = findViewById(R.id.financial_description);
        typeSpinner = findViewById(R.id.financial_types_spinner);

        // The saved date text, if any, replaces the stored date so an unsaved date pick survives
        // recreation.
        dateView.setText(financialEntry.getFinancialDate());
        if (savedInstanceState != null){
            dateView.setText(savedInstanceState.getString("financial_date_saved", financialEntry.getFinancialDate()));
        }
        amountEdit.setText(financialEntry.getAmount());
        descriptionEdit.setText(financialEntry.getDescription());

        List<String> list = Arrays.asList(financialTypes);
        // A stored type missing from financialTypes gives -1, which leaves the spinner on its
        // default item.
        int selectedType = list.indexOf(financialEntry.getType());

        if (selectedType != -1){
            typeSpinner.setSelection(selectedType);
        }

        saveButton = findViewById(R.id.financial_button_save);
        saveButton.setOnClickListener(v -> onSaveClick(v));

        deleteButton = findViewById(R.id.financial_button_delete);
        deleteButton.setOnClickListener(v -> onDeleteClick(v));

        // Visibility is set only here, so the delete button is shown only when a record existed
        // when the screen was created.
        if (financialId != null){
            deleteButton.setVisibility(View.VISIBLE);
        }

    }

    // menu (options)
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.financial, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.action_tip) {
            showTip();
            return true;
        }
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    // instance state
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putString("financial_id_saved", financialId);
        // A TextView does not keep its text across recreation by default, so the date is saved
        // explicitly.
        savedInstanceState.putString("financial_date_saved", dateView.getText().toString());
        super.onSaveInstanceState(savedInstanceState);
    }

}
