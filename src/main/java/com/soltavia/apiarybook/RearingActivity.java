/*
 * Creates or edits one rearing record and, on its first save, builds the record's dated schedule
 * of rearing events. onCreate takes the rearing id from the intent or from saved state, loads the
 * record or starts a blank one, and fills the form. An existing record gets a locked date and
 * read-only hint fields in place of spinners. Saving checks the date, the name and the
 * subscription, writes the record through ApiaryDatabase and logs the same change with
 * SyncManager. Deleting logs the record and its child events for sync and then removes the local
 * row, and each database helper opens and closes its own ApiaryDatabase.
 */
package com.soltavia.apiarybook;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.soltavia.apiarybook.database.ApiaryDatabase;
import com.soltavia.apiarybook.dialog.DateDialog;
import com.soltavia.apiarybook.dialog.SubscriptionTipDialog;
import com.soltavia.apiarybook.model2.Activity2;
import com.soltavia.apiarybook.model2.RearingTask;
import com.soltavia.apiarybook.sync.SyncManager;
import com.soltavia.apiarybook.util.AppPreferences;
import com.soltavia.apiarybook.util.DateUtils2;
import com.soltavia.apiarybook.util.KeyboardUtils;
import com.soltavia.apiarybook.util.SubscriptionHelper;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

public class RearingActivity extends AppCompatActivity implements DateDialog.OnDateSelectedListener {
    /**
     * Null while the form holds an unsaved rearing; it is set from the intent, from saved state or
     * from the inserted row after the first save, and it decides between insert and update.
     */
    private String rearingId;
    private TextView dateInput;
    private ImageView dateDownIcon;
    private EditText nameInput;
    private EditText notesInput;
    private Spinner startSpinner;
    private Spinner typeSpinner;
    private EditText startHintInput;
    private EditText typeHintInput;
    private Button saveButton;
    private Button deleteButton;
    /**
     * Title and value arrays are read as pairs: the same index in a values array and its titles
     * array names one choice, and spinner positions index the value arrays directly.
     */
    private String[] startTitles;
    private String[] typeTitles;
    private String[] startValues;
    private String[] typeValues;

    /**
     * Supplies the current apiary id that saveRearing writes onto each saved rearing.
     */
    private AppPreferences apiarySession = null;

    /**
     * Logs the update under the field rearingId rather than the id inside the passed record; the
     * two match because saveRearing copies rearingId into it.
     */
    private void syncUpdateRearing(Activity2 rearing) {
        new SyncManager(this).logUpdate("rearings", rearingId, rearing);
    }

    private void updateRearingLocal(Activity2 rearing) {
        ApiaryDatabase db = new ApiaryDatabase(this);
        db.openDatabase();
        db.updateRearing(rearing);
        db.close();
    }

    private void syncInsert(String entityName, String recordId, Object payload) {
        new SyncManager(this).logCreate(entityName, recordId, payload);
    }

    /**
     * The caller reads the id of the returned row for sync logging and as the parent id of the
     * generated events.
     */
    private Activity2 insertRearingLocal(Activity2 rearing) {
        ApiaryDatabase db = new ApiaryDatabase(this);
        db.openDatabase();
        Activity2 inserted = db.insertRearing(rearing);
        db.close();
        return inserted;
    }

    private RearingTask insertRearingEventLocal(RearingTask event) {
        ApiaryDatabase db = new ApiaryDatabase(this);
        db.openDatabase();
        RearingTask inserted = db.insertRearingEvent(event);
        db.close();
        return inserted;
    }

    /**
     * Creates one event for each entry of rearing_event_values from the start spinner's position
     * onward, so steps before the chosen start point are skipped. Each date is the start date plus
     * daysFix[k] minus three days for each skipped step. With position 0 the offsets are daysFix
     * itself (0, 3, 5, ...). With position 1, step k = 1 falls on the start date (3 - 3 = 0) and k
     * = 3 falls five days later (8 - 3).
     */
    private void createRearingEvents(Activity2 rearing) {
        int index = startSpinner.getSelectedItemPosition();
        String startDateAsText = rearing.getStartDate();
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        Calendar calendar = Calendar.getInstance();
        // define the days of the rearing steps
        int[] daysFix = {0, 3, 5, 8, 12, 15, 17, 21, 33, 36, 39};
        // Step names here and the daysFix offsets are paired by the same position k.
        String[] values = getResources().getStringArray(R.array.rearing_event_values);
        for (int k = index; k < values.length; k++) {
            String name = values[k];
            // The calendar is reset to the start date on every pass, so each offset is measured
            // from the start date and offsets never accumulate.
            calendar.setTime(DateUtils2.parseDate(startDateAsText));    //start date
            calendar.add(Calendar.DAY_OF_YEAR, (daysFix[k]-(index*3))); //correct the day according the start of the rearing
            // Event dates are stored as dd/MM/yyyy text formatted with the device's default
            // locale.
            String eventDateAsText = format.format(calendar.getTime());
            // Each generated event starts with empty notes and completed set to false, linked to
            // the rearing and its apiary.
            RearingTask event = new RearingTask();
            event.setEventDate(eventDateAsText);
            event.setName(name);
            event.setNotes("");
            event.setCompleted("false");
            event.setRearingId(rearing.getId());
            event.setApiaryId(rearing.getApiaryId());
            RearingTask insertedEvent = insertRearingEventLocal(event);
            // The create is logged with the id assigned by the local insert, so the log must
            // follow insertRearingEventLocal.
            syncInsert("rearingevents", insertedEvent.getId(), insertedEvent);
        }
    }

    private void syncDeleteRearing(String recordId) {
        new SyncManager(this).logDelete("rearings", recordId);
    }

    /**
     * Passes the child entity, its parent field and the parent id so the events of one rearing are
     * logged for deletion together.
     */
    private void syncDeleteRearingEvents(String entityName, String parentField, String parentId) {
        new SyncManager(this).logDeletes(entityName, parentField, parentId);
    }

    private void deleteRearingLocal(String rearingId) {
        ApiaryDatabase db = new ApiaryDatabase(this);
        db.openDatabase();
        // The string id is parsed to an int for the database call, so a non-numeric id throws
        // NumberFormatException.
        db.deleteRearing(Integer.parseInt(rearingId));
        db.close();
    }

    private Activity2 loadRearing(String rearingId) {
        ApiaryDatabase db = new ApiaryDatabase(this);
        db.openDatabase();
        Activity2 rearing = db.findRearing(rearingId);
        db.close();
        return rearing;
    }

    /**
     * Both sync deletes are logged before the local row is removed; then the dialog closes and the
     * screen finishes, since the record it shows is gone.
     */
    private void onDeleteConfirmed(DialogInterface dialog, int id) {
        syncDeleteRearing(rearingId);
        syncDeleteRearingEvents("rearingevents", "rearingid", rearingId);
        deleteRearingLocal(rearingId);
        dialog.dismiss();
        finish();
    }

    /**
     * Opens the picker with the current date text and the tag startDate; applyPickedDate accepts
     * only a result carrying that same tag.
     */
    private void onDateClick(View view) {
        DateDialog dialogDate = new DateDialog();
        Bundle args = new Bundle();
        args.putString("dateAsText", dateInput.getText().toString());
        args.putString("controlAsText", "startDate");
        dialogDate.setArguments(args);
        dialogDate.show(getSupportFragmentManager(), "datePicker");
    }

    /**
     * The checks run in order: date, then name, then subscription. Only when all three pass is the
     * rearing saved and the screen closed, and an inactive subscription shows the tip dialog and
     * leaves the form open and unsaved.
     */
    private void onSaveClick(View view) {
        KeyboardUtils.hideKeyboard(this);
        if (TextUtils.isEmpty(dateInput.getText().toString())) {
            Toast.makeText(this, getString(R.string.action_not_date), Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(nameInput.getText().toString())) {
            Toast.makeText(this, getString(R.string.action_not_name), Toast.LENGTH_SHORT).show();
        } else if (!SubscriptionHelper.isActive(this)) {
            showSubscriptionDialog();
        } else {
            //save the rearing data
            saveRearing();
            finish();
        }
    }

    private void onDeleteClick(View view) {
        // A rearing that has not been saved has no id, so the delete button does nothing for it.
        if (rearingId != null) {
            // confirm delete of the rearing
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.app_name));
            builder.setMessage(getString(R.string.dialog_sure));
            builder.setPositiveButton(getString(R.string.dialog_yes), (dialog, id) -> onDeleteConfirmed(dialog, id));
            builder.setNegativeButton(getString(R.string.dialog_no), (dialog, id) -> dialog.dismiss());
            // create the AlertDialog
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    @Override
    public void onDateSelected(String dateAsText, String controlAsText) {
        applyPickedDate(dateAsText, controlAsText);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rearing);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        apiarySession = new AppPreferences(this);

        typeValues = getResources().getStringArray(R.array.rearing_type_values);
        typeTitles = getResources().getStringArray(R.array.rearing_type_titles);
        startValues = getResources().getStringArray(R.array.rearing_start_values);
        startTitles = getResources().getStringArray(R.array.rearing_start_titles);

        Activity2 rearing;
        // get the rearing id from the intent
        Intent i = getIntent();
        rearingId = i.getStringExtra("id");
        // After recreation the id from saved state replaces the intent extra.
        if (savedInstanceState != null) {
            rearingId = savedInstanceState.getString("rearing_id_saved");
        }

        if (rearingId != null) {
            rearing = loadRearing(rearingId);
        } else {
            // A null id opens a blank rearing to be created.
            rearing = new Activity2();
        }

        startSpinner = findViewById(R.id.rearing_start);
        typeSpinner = findViewById(R.id.rearing_type);
        startHintInput = findViewById(R.id.rearing_start_hint);
        typeHintInput = findViewById(R.id.rearing_type_hint);

        dateInput = findViewById(R.id.rearing_date);
        dateInput.setOnClickListener(this::onDateClick);
        dateDownIcon = findViewById(R.id.rearing_date_down);

        nameInput = findViewById(R.id.rearing_name);
        notesInput = findViewById(R.id.rearing_notes);

        // show data
        dateInput.setText(rearing.getStartDate());
        if (savedInstanceState != null) {
            // A date picked before recreation wins over the stored one; the stored date is the
            // fallback when the key is absent.
            dateInput.setText(savedInstanceState.getString("rearing_date_saved", rearing.getStartDate()));
        }
        nameInput.setText(rearing.getName());
        notesInput.setText(rearing.getNotes());

        // search the rearing type value, for get the correct hint text
        int position = Arrays.asList(typeValues).indexOf(rearing.getType());
        // A stored type that is not in the value array leaves both the spinner and the hint
        // untouched.
        if (position != -1) {
            typeSpinner.setSelection(position);
            typeHintInput.setText(typeTitles[position]);
        }

        // search the time value, for get the correct hint text
        position = Arrays.asList(startValues).indexOf(rearing.getStartDay());
        if (position != -1) {
            startSpinner.setSelection(position);
            startHintInput.setText(startTitles[position]);
        }

        saveButton = findViewById(R.id.rearing_button_save);
        saveButton.setOnClickListener(this::onSaveClick);
        deleteButton = findViewById(R.id.rearing_button_delete);
        deleteButton.setOnClickListener(this::onDeleteClick);

        //displays the date only for a changed rearing.
        if (rearingId != null) {
            // Date, type and start day are fixed after creation: the date view is disabled and the
            // spinners are swapped for their title hints. saveRearing still reads the hidden
            // spinners, which keep the selection set above when the stored value was found. The
            // update path never regenerates the events built on insert.
            dateInput.setEnabled(false);
            dateInput.setTextColor(Color.BLACK);
            dateDownIcon.setVisibility(View.INVISIBLE);
            // hide the rearing type spinner data and show the hint text
            typeSpinner.setVisibility(View.GONE);
            typeHintInput.setVisibility(View.VISIBLE);
            // hide the start time spinner data and show the hint text
            startSpinner.setVisibility(View.GONE);
            startHintInput.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.rearing, menu);
        return true;
    }

    /**
     * Results carrying any other tag are ignored, so the start date changes only through its own
     * picker.
     */
    private void applyPickedDate(String dateAsText, String controlId) {
        if (controlId.equals("startDate")) {
            dateInput.setText(dateAsText);
        }
    }

    /**
     * Builds a fresh Activity2 from the form rather than changing the loaded one, so an update
     * rewrites every field it sets. Completed is always written as false, and the apiary comes
     * from the current session.
     */
    private void saveRearing() {
        Activity2 rearing = new Activity2();
        int messageResId;
        rearing.setId(rearingId);
        rearing.setStartDate(dateInput.getText().toString());
        rearing.setName(nameInput.getText().toString());
        // Spinner positions index the value arrays, so the stored type and start day are values,
        // not the titles shown.
        rearing.setType(typeValues[typeSpinner.getSelectedItemPosition()]);
        rearing.setStartDay(startValues[startSpinner.getSelectedItemPosition()]);
        rearing.setNotes(notesInput.getText().toString());
        rearing.setCompleted("false");
        rearing.setApiaryId(apiarySession.getCurrentApiaryId());
        // On insert the new id is stored in rearingId before the create is logged and the events
        // are generated, since both need it. An update logs the record under the existing id.
        if (rearingId == null) {
            Activity2 insertedRearing = insertRearingLocal(rearing);
            rearingId = insertedRearing.getId();
            syncInsert("rearings", rearingId, insertedRearing);
            createRearingEvents(insertedRearing);
            messageResId = R.string.dialog_saved;
        } else {
            updateRearingLocal(rearing);
            syncUpdateRearing(rearing);
            messageResId = R.string.dialog_updated;
        }
        Toast.makeText(this, getString(messageResId), Toast.LENGTH_SHORT).show();
    }

    private void showSubscriptionDialog() {
        try {
            // Any exception from showing the dialog is logged instead of crashing the screen.
            new SubscriptionTipDialog().show(getSupportFragmentManager(), "SubscriptionDialogFragment");
        } catch (Exception e) {
            Log.e("RearingActivity", e.toString());
        }
    }

    private void showTipDialog() {
        // show the dialog with the data tip
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.rearing_title);
        builder.setIcon(R.drawable.ic_queens);
        View layout = getLayoutInflater().inflate(R.layout.dialog_tip, null);
        TextView dialogText = layout.findViewById(R.id.tip_textView);
        // getText keeps any styling defined in the rearing_tip string resource.
        dialogText.setText(getText(R.string.rearing_tip));
        builder.setView(layout);
        builder.setPositiveButton(R.string.button_ok, (dialog, id) -> dialog.dismiss());
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_tip) {
            showTipDialog();
            return true;
        } else if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // remember the current rearing id across recreation
        outState.putString("rearing_id_saved", rearingId);
        // The date text is saved along with the id so that a date picked but not yet saved
        // survives recreation; onCreate reads both keys back.
        outState.putString("rearing_date_saved", dateInput.getText().toString());
        super.onSaveInstanceState(outState);
    }
}
