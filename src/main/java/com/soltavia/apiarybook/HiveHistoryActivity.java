/*
 * Edits one hive status record, or creates one when no record id is given, and mirrors each change
 * into the sync log. onCreate loads the record and shows state, bee source and strength as titles
 * looked up in parallel resource arrays. It also wires up the date picker and the Save and Delete
 * buttons. Save writes through ApiaryDatabase and then logs a create or an update with SyncManager
 * under "hiveshistory". Delete removes the row locally, logs the delete and closes the screen.
 * historyId switches the mode: null means insert, and it is set from the inserted record so later
 * saves update it.
 */
package com.soltavia.apiarybook;

import android.app.Dialog;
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
import com.soltavia.apiarybook.model2.HiveStatus;
import com.soltavia.apiarybook.sync.SyncManager;
import com.soltavia.apiarybook.util.AppPreferences;
import com.soltavia.apiarybook.util.KeyboardUtils;

import java.util.Arrays;

public class HiveHistoryActivity extends AppCompatActivity
        implements DateDialog.OnDateSelectedListener {

    /**
     * Null while the record is new. It is set after the first insert and kept in saved state, so a
     * recreated screen stays in edit mode.
     */
    private String historyId;
    private String hiveId;
    private String hiveNo;
    private EditText hiveNoEdit;
    private EditText stateEdit;
    private TextView stateDateView;
    private EditText beesSourceEdit;
    private EditText strengthEdit;
    private EditText descriptionEdit;
    private Button saveButton;
    private Button deleteButton;
    private AppPreferences tipPreferences = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hive_history);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        tipPreferences = new AppPreferences(this);

        Intent intent = getIntent();
        historyId = intent.getStringExtra("id");
        hiveId = intent.getStringExtra("hiveid");
        hiveNo = intent.getStringExtra("hiveno");

        // Saved state replaces the intent extras, including a historyId assigned by an earlier
        // insert.
        if (savedInstanceState != null) {
            historyId = savedInstanceState.getString("hive_history_id_saved");
            hiveId = savedInstanceState.getString("hive_history_hive_id_saved");
            hiveNo = savedInstanceState.getString("hive_history_hive_no_saved");
        }

        HiveStatus history;
        if (historyId != null) {
            // findHistory opens the database, reads the record by id and closes it again; every
            // database helper in this class follows the same open, call, close pattern.
            history = findHistory(historyId);
        }
        else {
            history = new HiveStatus();
        }
        String[] stateOptionTitleList = getResources().getStringArray(R.array.hive_state_titles);
        String[] stateOptionValueList = getResources().getStringArray(R.array.hive_state_values);
        String[] sourceOptionTitleList = getResources().getStringArray(R.array.hive_bees_source_titles);
        String[] sourceOptionValueList = getResources().getStringArray(R.array.hive_bees_source_values);
        String[] strengthOptionTitleList = getResources().getStringArray(R.array.hive_bees_strengthtype_titles);
        String[] strengthOptionValueList = getResources().getStringArray(R.array.hive_bees_strengthtype_values);

        hiveNoEdit = findViewById(R.id.hive_history_hive_no);
        stateEdit = findViewById(R.id.hive_history_state);
        beesSourceEdit = findViewById(R.id.hive_history_bees_source);
        strengthEdit = findViewById(R.id.hive_history_bees_strength);
        stateDateView = findViewById(R.id.hive_history_state_date);
        stateDateView.setOnClickListener(v -> showDatePicker(v));
        descriptionEdit = findViewById(R.id.hive_history_description);

        hiveNoEdit.setText(hiveNo);

        // Value and title arrays are parallel: the stored value's index in the value array picks
        // the title at the same index. A value that isn't found gives -1, and the field stays
        // blank.
        int index = Arrays.asList(stateOptionValueList).indexOf(history.getHiveState());
        if (index != -1) {
            stateEdit.setText(stateOptionTitleList[index]);
        }
        index = Arrays.asList(sourceOptionValueList).indexOf(history.getBeeSource());
        if (index != -1) {
            beesSourceEdit.setText(sourceOptionTitleList[index]);
        }
        // Strength is shown only when it is non-empty and its type maps to a title. For example,
        // strength "40" with a known type shows "40% " followed by that type's title.
        if (!TextUtils.isEmpty(history.getBeeStrength())) {
            index = Arrays.asList(strengthOptionValueList).indexOf(history.getBeeStrengthType());
            if (index != -1) {
                String strength = history.getBeeStrength() + "% " + strengthOptionTitleList[index];
                strengthEdit.setText(strength);
            }
        }

        stateDateView.setText(history.getHiveDate());
        // A date that was picked but not yet saved survives recreation; the record's own date is
        // the fallback when the key is absent.
        if (savedInstanceState != null) {
            stateDateView.setText(savedInstanceState.getString("hive_history_date_saved", history.getHiveDate()));
        }
        descriptionEdit.setText(history.getDescription());

        saveButton = findViewById(R.id.hive_history_button_save);
        saveButton.setOnClickListener(v -> onSaveClick(v));
        deleteButton = findViewById(R.id.hive_history_button_delete);
        deleteButton.setOnClickListener(v -> onDeleteClick(v));

        // Delete is made visible only for an existing record, since a new one has no id to delete.
        if (historyId != null) {
            deleteButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.hive_history, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_tip) {
            showTipDialog();
            return true;
        }

        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private HiveStatus findHistory(String id) {
        ApiaryDatabase database = new ApiaryDatabase(this);
        database.openDatabase();
        HiveStatus hiveStatus = database.findHiveHistory(id);
        database.close();
        return hiveStatus;
    }

    private void onDeleteClick(View view) {
        // Asks for confirmation first: only Yes deletes, while No just closes the dialog.
        if (historyId != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.app_name));
            builder.setMessage(getString(R.string.dialog_sure));
            builder.setPositiveButton(getString(R.string.dialog_yes), (dialog, id) -> confirmDelete(dialog, id));
            builder.setNegativeButton(getString(R.string.dialog_no), (dialog, id) -> dialog.dismiss());
            Dialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Deletes the local row first, then records the delete for sync, then closes the screen, so
     * the list screen reloads without the record when it resumes.
     */
    private void confirmDelete(DialogInterface dialog, int which) {
        deleteLocalHistory(historyId);
        deleteRemoteHistory(historyId);
        dialog.dismiss();
        finish();
    }

    private void onSaveClick(View v) {
        // The keyboard is hidden before the save runs and its toast appears.
        KeyboardUtils.hideKeyboard(HiveHistoryActivity.this);
        saveHistory();
    }

    private void showDatePicker(View view) {
        DateDialog dialog = new DateDialog();
        Bundle bundle = new Bundle();
        // The dialog receives the current date text to start from, plus a control tag that comes
        // back in onDateSelected.
        bundle.putString("dateAsText", stateDateView.getText().toString());
        bundle.putString("controlAsText", "hiveStateDate");
        dialog.setArguments(bundle);
        dialog.show(getSupportFragmentManager(), "datePicker");
    }

    @Override
    public void onDateSelected(String date, String control) {
        applySelectedDate(date, control);
    }

    private void applySelectedDate(String date, String control) {
        // Only the "hiveStateDate" tag sent by showDatePicker is applied; any other tag is
        // ignored.
        if (control.equals("hiveStateDate")) {
            stateDateView.setText(date);
        }
    }

    private void showTipDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.hive_history_title);
        builder.setIcon(R.drawable.ic_hives);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_tip, null);
        TextView textView = (TextView)dialogView.findViewById(R.id.tip_textView);
        textView.setText(getText(R.string.hive_history_tip));
        builder.setView(dialogView);

        builder.setPositiveButton(R.string.button_ok, (dialog, id) -> dismissTip(dialog, id));

        Dialog dialog = builder.create();
        dialog.show();
    }

    private void dismissTip(DialogInterface dialog, int which) {
        tipPreferences.setHiveHistoryTip(true);
        dialog.dismiss();
    }

    private void saveHistory() {
        // The record is the stored one for an update or a new HiveStatus for an insert, with the
        // date, the description, the current apiary id and the hive id applied; its id is
        // historyId, which is null for an insert. Other fields keep their stored values.
        HiveStatus history = historyId != null ? findHistory(historyId) : new HiveStatus();
        history.setId(historyId);
        history.setHiveId(hiveId);
        history.setHiveDate(stateDateView.getText().toString());
        history.setDescription(descriptionEdit.getText().toString());
        history.setApiaryId(tipPreferences.getCurrentApiaryId());

        int messageId = 0;
        if (historyId == null) {
            HiveStatus hiveStatus = insertLocalHistory(history);
            // historyId must be assigned before logCreateHistory runs, because that method logs
            // the field rather than the record's id. The assignment also turns the next Save into
            // an update instead of a second insert.
            historyId = hiveStatus.getId();
            logCreateHistory(hiveStatus);
            messageId = R.string.dialog_saved;
        }
        else {
            updateLocalHistory(history);
            logUpdateHistory(history);
            messageId = R.string.dialog_updated;
        }
        Toast.makeText(this, getString(messageId), Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns the record as stored by the database, and its id becomes historyId.
     */
    private HiveStatus insertLocalHistory(HiveStatus history) {
        ApiaryDatabase database = new ApiaryDatabase(this);
        database.openDatabase();
        HiveStatus hiveStatus = database.insertHiveHistory(history);
        database.close();
        return hiveStatus;
    }

    private void updateLocalHistory(HiveStatus history) {
        ApiaryDatabase database = new ApiaryDatabase(this);
        database.openDatabase();
        database.updateHiveHistory(history);
        database.close();
    }

    private void logCreateHistory(HiveStatus history) {
        // A new SyncManager is created for each log call; the entry carries the "hiveshistory"
        // name, the id and the full record.
        SyncManager syncManager = new SyncManager(this);
        syncManager.logCreate("hiveshistory", historyId, history);
    }

    private void logUpdateHistory(HiveStatus history) {
        SyncManager syncManager = new SyncManager(this);
        syncManager.logUpdate("hiveshistory", historyId, history);
    }

    /**
     * The id is parsed as an int for the database call, so a non-numeric id throws
     * NumberFormatException.
     */
    private void deleteLocalHistory(String id) {
        ApiaryDatabase database = new ApiaryDatabase(this);
        database.openDatabase();
        database.deleteHiveHistory(Integer.parseInt(id));
        database.close();
    }

    /**
     * Nothing is removed here beyond recording the delete with SyncManager under the same name
     * used for creates and updates.
     */
    private void deleteRemoteHistory(String id) {
        SyncManager syncManager = new SyncManager(this);
        syncManager.logDelete("hiveshistory", id);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("hive_history_id_saved", historyId);
        outState.putString("hive_history_hive_id_saved", hiveId);
        outState.putString("hive_history_hive_no_saved", hiveNo);
        // The displayed date is saved as well, and onCreate restores it over the record's stored
        // date.
        outState.putString("hive_history_date_saved", stateDateView.getText().toString());
        super.onSaveInstanceState(outState);
    }

}
