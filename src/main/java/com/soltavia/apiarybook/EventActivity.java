/*
 * Creates, edits and deletes one event, stored as a Trip linked to the current apiary. With an
 * "id" extra it loads that event for editing; without one it starts blank, and the first save
 * inserts the event and keeps the new id, so later saves update it. Each database write is
 * followed by a SyncManager log entry for the "events" table. Start and end dates come from
 * DateDialog, which calls back with a control tag saying which field to fill. The id and both date
 * texts are kept across recreation through onSaveInstanceState.
 */
package com.soltavia.apiarybook;

import android.content.DialogInterface;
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
import com.soltavia.apiarybook.model2.Trip;
import com.soltavia.apiarybook.sync.SyncManager;
import com.soltavia.apiarybook.util.AppPreferences;
import com.soltavia.apiarybook.util.KeyboardUtils;

public class EventActivity extends AppCompatActivity
        implements DateDialog.OnDateSelectedListener {

    @Override
    public void onDateSelected(String date, String control) {
        setDateField(date, control);
    }

    /**
     * Supplies the current apiary id, which is attached to the event at each save.
     */
    private AppPreferences userSession = null;

    /**
     * Null until a new event is first saved. It decides between insert and update and whether
     * deleting is possible.
     */
    private String eventId;

    private TextView startDateView;
    private TextView endDateView;
    private EditText nameField;
    private EditText locationField;
    private EditText countryField;
    private EditText descriptionField;

    private Button saveButton;
    private Button deleteButton;

    /**
     * Returns the Trip that the database gives back. saveEvent reads the new id from it.
     */
    private Trip insertEvent(Trip event) {

        ApiaryDatabase database = new ApiaryDatabase(this);
        database.openDatabase();
        event = database.insertEvent(event);
        database.close();

        return event;
    }

    private void syncCreate(Trip event) {

        SyncManager syncManager = new SyncManager(this);
        // Logs with the field eventId, so this must run after saveEvent has copied the new id from
        // the inserted Trip.
        syncManager.logCreate("events", eventId, event);
    }

    private void deleteEvent(String eventId) {

        ApiaryDatabase database = new ApiaryDatabase(this);
        database.openDatabase();
        // The id is stored as a string but parsed to an int here; a non-numeric id throws
        // NumberFormatException.
        database.deleteEvent(Integer.parseInt(eventId));
        database.close();
    }

    private void syncDelete(String eventId) {

        SyncManager syncManager = new SyncManager(this);
        syncManager.logDelete("events", eventId);
    }

    private Trip loadEvent(String eventId) {
        ApiaryDatabase database = new ApiaryDatabase(this);
        database.openDatabase();

        Trip event = database.findEvent(eventId);
        database.close();

        return event;
    }

    private void confirmDelete(DialogInterface dialog, int which) {

        // Deletes locally, then logs the deletion for sync, then closes the screen because the
        // event no longer exists.
        deleteEvent(eventId);
        syncDelete(eventId);

        dialog.dismiss();
        finish();
    }

    private void openStartDatePicker(View view) {

        DateDialog date = new DateDialog();
        Bundle args = new Bundle();
        // Passes the field's current text so the dialog can open on that date. The control tag
        // comes back in onDateSelected.
        args.putString("dateAsText", startDateView.getText().toString());
        args.putString("controlAsText", "startDate");
        date.setArguments(args);
        date.show(
                getSupportFragmentManager(), "datePicker");
    }

    private void openEndDatePicker(View view) {
        DateDialog date = new DateDialog();
        Bundle args = new Bundle();
        args.putString("dateAsText", endDateView.getText().toString());
        args.putString("controlAsText", "endDate");
        date.setArguments(args);
        date.show(
                getSupportFragmentManager(), "datePicker");
    }

    private void validateAndSave(View view) {
        KeyboardUtils.hideKeyboard(this);

        // Only the start date is required; the end date and the text fields may be empty.
        if (TextUtils.isEmpty(startDateView.getText().toString())) {
            Toast.makeText(this, getString(R.string.action_not_date), Toast.LENGTH_SHORT).show();
        } else {
            saveEvent();
        }
    }

    private void showDeleteDialog(View view) {
        // With no saved event there is nothing to delete, so the tap is ignored. The button is
        // made visible only for existing events.
        if (eventId != null) {
            AlertDialog.Builder event = new AlertDialog.Builder(this);
            event.setTitle(getString(R.string.app_name));
            event.setMessage(getString(R.string.dialog_sure));
            event.setPositiveButton(getString(R.string.dialog_yes), (dialogInterface, i) -> confirmDelete(dialogInterface, i));
            event.setNegativeButton(getString(R.string.dialog_no), (dialogInterface, i) -> dialogInterface.dismiss());
            AlertDialog dialog = event.create();
            dialog.show();
        }
    }

    private void saveEvent() {
        // A new Trip is built from the form on every save, carrying eventId, which is null for an
        // event not yet saved.
        Trip event = new Trip();
        event.setId(eventId);
        event.setStartDate(startDateView.getText().toString());
        event.setEndDate(endDateView.getText().toString());
        event.setName(nameField.getText().toString());
        event.setLocation(locationField.getText().toString());
        event.setCountry(countryField.getText().toString());
        event.setDescription(descriptionField.getText().toString());
        event.setApiaryId(userSession.getCurrentApiaryId());

        int message;
        // On the first save of a new event the id is still null, so the event is inserted and
        // eventId is set. A second tap on save then takes the update branch, so the event is not
        // inserted twice.
        if (eventId == null) {
            event = insertEvent(event);
            eventId = event.getId();
            syncCreate(event);
            message = R.string.dialog_saved;
        } else {
            updateEvent(event);
            syncUpdate(event);
            message = R.string.dialog_updated;
        }

        Toast.makeText(this, this.getString(message), Toast.LENGTH_SHORT).show();
    }

    private void showTip() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.event_title);
        dialog.setIcon(R.drawable.ic_event);

        LayoutInflater inflater = getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.dialog_tip, null);
        TextView tipView = (TextView)dialogLayout.findViewById(R.id.tip_textView);
        tipView.setText(this.getText(R.string.event_tip));
        dialog.setView(dialogLayout);

        //On click (ok) listener
        dialog.setPositiveButton(R.string.button_ok, (dialogInterface, i) -> dialogInterface.dismiss());
        AlertDialog dl = dialog.create();
        dl.show();
    }

    private void setDateField(String date, String control) {
        // A tag other than the two expected ones leaves both fields unchanged.
        if (control.equals("startDate")) {
            startDateView.setText(date);
        }

        if (control.equals("endDate")) {
            endDateView.setText(date);
        }
    }

    private void updateEvent(Trip event) {
        ApiaryDatabase database = new ApiaryDatabase(this);
        database.openDatabase();

        database.updateEvent(event);
        database.close();
    }

    private void syncUpdate(Trip event) {

        SyncManager syncManager = new SyncManager(this);
        // Logs against the same eventId that saveEvent put into the Trip.
        syncManager.logUpdate("events", eventId, event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_event);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        userSession = new AppPreferences(this);

        // The saved state takes priority over the intent extra. A new event saved before a
        // rotation keeps its id, so the next save updates it instead of inserting again.
        this.eventId = getIntent().getStringExtra("id");
        if (savedInstanceState != null) {
            this.eventId = savedInstanceState.getString("event_id_saved");
        }

        Trip event = null;
        if (this.eventId != null) {
            event = loadEvent(this.eventId);
        } else {
            // A blank Trip fills the form with empty values for a new event.
            event = new Trip();
        }

        this.startDateView = (TextView)findViewById(R.id.event_start_date);
        startDateView.setOnClickListener(view -> openStartDatePicker(view));

        this.endDateView = (TextView)findViewById(R.id.event_end_date);
        endDateView.setOnClickListener(view -> openEndDatePicker(view));

        this.nameField = (EditText)findViewById(R.id.event_name);
        this.locationField = (EditText)findViewById(R.id.event_location);
        this.countryField = (EditText)findViewById(R.id.event_country);
        this.descriptionField = (EditText)findViewById(R.id.event_description);

        //Set current values
        startDateView.setText(event.getStartDate());
        endDateView.setText(event.getEndDate());
        if (savedInstanceState != null) {
            startDateView.setText(savedInstanceState.getString("event_start_date_saved", event.getStartDate()));
            endDateView.setText(savedInstanceState.getString("event_end_date_saved", event.getEndDate()));
        }
        nameField.setText(event.getName());
        locationField.setText(event.getLocation());
        countryField.setText(event.getCountry());
        descriptionField.setText(event.getDescription());

        this.saveButton = (Button)findViewById(R.id.event_button_save);
        saveButton.setOnClickListener(view -> validateAndSave(view));

        this.deleteButton = (Button)findViewById(R.id.event_button_delete);
        deleteButton.setOnClickListener(view -> showDeleteDialog(view));
        // The delete button is shown only when an existing or already-saved event is open.
        if (this.eventId != null) {
            deleteButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu.
        getMenuInflater().inflate(R.menu.event, menu);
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

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        // These keys must match those read in onCreate. Saving the id keeps a newly inserted event
        // from being inserted again after recreation.
        savedInstanceState.putString("event_id_saved", eventId);
        savedInstanceState.putString("event_start_date_saved", startDateView.getText().toString());
        savedInstanceState.putString("event_end_date_saved", endDateView.getText().toString());
        super.onSaveInstanceState(savedInstanceState);
    }
}
