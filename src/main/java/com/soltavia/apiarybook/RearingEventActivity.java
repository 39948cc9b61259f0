/*
 * Creates or edits a single rearing event that belongs to one rearing. The event id, the parent
 * rearing id and the rearing name come from the intent or from saved state, and a null event id
 * means a new event. The stored name is a value key that is shown as its title with a matching
 * info text, and saveEvent maps the title back to the key before writing. Saving needs only a
 * date, writes through ApiaryDatabase, logs the change with SyncManager and keeps the screen open.
 * Deleting removes the local row, logs the delete and closes the screen.
 */
package com.soltavia.apiarybook;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.soltavia.apiarybook.database.ApiaryDatabase;
import com.soltavia.apiarybook.dialog.DateDialog;
import com.soltavia.apiarybook.model2.RearingTask;
import com.soltavia.apiarybook.sync.SyncManager;
import com.soltavia.apiarybook.util.AppPreferences;
import com.soltavia.apiarybook.util.KeyboardUtils;

import java.util.Arrays;

public class RearingEventActivity extends AppCompatActivity implements DateDialog.OnDateSelectedListener {
    /**
     * The parent rearing id, copied into every event this screen saves.
     */
    private String rearingId;
    /**
     * Null until the event exists; saveEvent sets it from the inserted row, so a second save on
     * the same screen updates the event instead of inserting another.
     */
    private String eventId;
    private String rearingName;
    private TextView dateInput;
    private TextView rearingNameView;
    private EditText nameInput;
    private EditText infoInput;
    private EditText notesInput;
    private CheckBox completedCheckBox;
    private Button saveButton;
    private Button deleteButton;
    /**
     * eventValues, eventTitles and eventInfoTitles share one index, so a name found at position k
     * in one array is shown or stored as entry k of the others.
     */
    private String[] eventTitles;
    private String[] eventValues;
    private String[] eventInfoTitles;

    private AppPreferences apiarySession = null;

    /**
     * Logs under the field eventId, so it must run after saveEvent has copied the inserted row's
     * id there.
     */
    private void syncInsertEvent(RearingTask event) {
        new SyncManager(this).logCreate("rearingevents", eventId, event);
    }

    private RearingTask insertEventLocal(RearingTask event) {
        ApiaryDatabase db = new ApiaryDatabase(this);
        db.openDatabase();
        RearingTask inserted = db.insertRearingEvent(event);
        db.close();
        return inserted;
    }

    private void syncDeleteEvent(String recordId) {
        new SyncManager(this).logDelete("rearingevents", recordId);
    }

    /**
     * Integer.parseInt throws NumberFormatException for a non-numeric id.
     */
    private void deleteEventLocal(String eventId) {
        ApiaryDatabase db = new ApiaryDatabase(this);
        db.openDatabase();
        db.deleteRearingEvent(Integer.parseInt(eventId));
        db.close();
    }

    private RearingTask loadEvent(String eventId) {
        ApiaryDatabase db = new ApiaryDatabase(this);
        db.openDatabase();
        RearingTask event = db.findRearingEvent(eventId);
        db.close();
        return event;
    }

    /**
     * The local row is removed first and the sync delete is logged after it; the screen then
     * finishes because its event no longer exists.
     */
    private void onDeleteConfirmed(DialogInterface dialog, int id) {
        deleteEventLocal(eventId);
        syncDeleteEvent(eventId);
        dialog.dismiss();
        finish();
    }

    /**
     * The tag rearingEventDate links the picker's result back to this date field in
     * applyPickedDate.
     */
    private void onDateClick(View view) {
        DateDialog dialogDate = new DateDialog();
        Bundle args = new Bundle();
        args.putString("dateAsText", dateInput.getText().toString());
        args.putString("controlAsText", "rearingEventDate");
        dialogDate.setArguments(args);
        dialogDate.show(getSupportFragmentManager(), "datePicker");
    }

    /**
     * Only a date is required and the name may be empty; unlike the rearing editor, this screen
     * stays open after saving.
     */
    private void onSaveClick(View view) {
        KeyboardUtils.hideKeyboard(this);
        if (TextUtils.isEmpty(dateInput.getText().toString())) {
            Toast.makeText(this, getString(R.string.action_not_date), Toast.LENGTH_SHORT).show();
        } else {
            //save the rearing event data
            saveEvent();
        }
    }

    private void onDeleteClick(View view) {
        if (eventId != null) {
            // confirm delete of the rearing event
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
        setContentView(R.layout.activity_rearing_event);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        apiarySession = new AppPreferences(this);

        eventTitles = getResources().getStringArray(R.array.rearing_event_titles);
        eventValues = getResources().getStringArray(R.array.rearing_event_values);
        eventInfoTitles = getResources().getStringArray(R.array.rearing_event_info_titles);

        RearingTask event;
        // get the event and rearing data from the intent
        Intent i = getIntent();
        eventId = i.getStringExtra("id");
        rearingId = i.getStringExtra("rearingid");
        rearingName = i.getStringExtra("rearingname");
        // After recreation all three values come from saved state, so a new event saved before
        // recreation comes back with the id it was given.
        if (savedInstanceState != null) {
            eventId = savedInstanceState.getString("rearing_event_id_saved");
            rearingId = savedInstanceState.getString("rearing_event_rearing_id_saved");
            rearingName = savedInstanceState.getString("rearing_event_rearing_name_saved");
        }

        if (eventId != null) {
            event = loadEvent(eventId);
        } else {
            event = new RearingTask();
        }

        rearingNameView = findViewById(R.id.rearing_event_rearing);
        rearingNameView.setText(rearingName);

        dateInput = findViewById(R.id.rearing_event_date);
        dateInput.setOnClickListener(this::onDateClick);
        nameInput = findViewById(R.id.rearing_event_name);
        infoInput = findViewById(R.id.rearing_event_info);
        notesInput = findViewById(R.id.rearing_event_notes);
        completedCheckBox = findViewById(R.id.rearing_event_completed);

        // show data
        dateInput.setText(event.getEventDate());
        if (savedInstanceState != null) {
            dateInput.setText(savedInstanceState.getString("rearing_event_date_saved", event.getEventDate()));
        }
        // A stored name that is not one of rearing_event_values is shown as stored, with no info.
        // The values, titles and info titles arrays must share one order.
        int position = Arrays.asList(eventValues).indexOf(event.getName());
        nameInput.setText(position >= 0 ? eventTitles[position] : event.getName());
        infoInput.setText(position >= 0 ? eventInfoTitles[position] : "");
        notesInput.setText(event.getNotes());
        // Completed is stored as text, and parseBoolean treats null or anything other than true
        // (in any case) as false, so a new event starts unchecked.
        completedCheckBox.setChecked(Boolean.parseBoolean(event.getCompleted()));

        saveButton = findViewById(R.id.rearing_event_save);
        saveButton.setOnClickListener(this::onSaveClick);
        deleteButton = findViewById(R.id.rearing_event_delete);
        deleteButton.setOnClickListener(this::onDeleteClick);
    }

    private void applyPickedDate(String dateAsText, String controlId) {
        // Results carrying any other tag are ignored.
        if (controlId.equals("rearingEventDate")) {
            dateInput.setText(dateAsText);
        }
    }

    /**
     * The info field is display only and is not read here, and the apiary id comes from the
     * current session rather than from the loaded event.
     */
    private void saveEvent() {
        RearingTask event = new RearingTask();

        event.setId(eventId);
        event.setEventDate(dateInput.getText().toString());
        // get the name value
        int position = Arrays.asList(eventTitles).indexOf(nameInput.getText().toString());
        event.setName(position >= 0 ? eventValues[position] : nameInput.getText().toString());
        event.setNotes(notesInput.getText().toString());
        // Saved as the text true or false, the form that onCreate parses back.
        event.setCompleted(Boolean.toString(completedCheckBox.isChecked()));
        event.setRearingId(rearingId);
        event.setApiaryId(apiarySession.getCurrentApiaryId());

        int messageResId;
        // On insert eventId is taken from the stored row before syncInsertEvent reads it; on
        // update the existing id serves both the database and the log.
        if (eventId == null) {
            RearingTask insertedEvent = insertEventLocal(event);
            eventId = insertedEvent.getId();
            syncInsertEvent(insertedEvent);
            messageResId = R.string.dialog_saved;
        } else {
            updateEventLocal(event);
            syncUpdateEvent(event);
            messageResId = R.string.dialog_updated;
        }
        Toast.makeText(this, getString(messageResId), Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void syncUpdateEvent(RearingTask event) {
        // Keyed by the field eventId, which equals the id saveEvent set on the event.
        new SyncManager(this).logUpdate("rearingevents", eventId, event);
    }

    private void updateEventLocal(RearingTask event) {
        ApiaryDatabase db = new ApiaryDatabase(this);
        db.openDatabase();
        db.updateRearingEvent(event);
        db.close();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // remember the current event and rearing across recreation
        outState.putString("rearing_event_id_saved", eventId);
        outState.putString("rearing_event_rearing_id_saved", rearingId);
        outState.putString("rearing_event_rearing_name_saved", rearingName);
        // The date text is saved so a date picked but not yet saved survives recreation; the
        // rearing name is saved because this screen gets it only from the intent.
        outState.putString("rearing_event_date_saved", dateInput.getText().toString());
        super.onSaveInstanceState(outState);
    }
}
