/*
 * Collects a date and a text, then stores them as a new uncompleted to-do of the current apiary
 * and logs the creation for sync. onCreate fills the date from the intent or, after recreation,
 * from the saved state. Tapping the date opens DateDialog, whose onDateSelected callback writes
 * the chosen date back. onSaveClicked rejects an empty date, inserts the to-do and closes the
 * screen.
 */
package com.soltavia.apiarybook;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.soltavia.apiarybook.database.ApiaryDatabase;
import com.soltavia.apiarybook.dialog.DateDialog;
import com.soltavia.apiarybook.model2.Task;
import com.soltavia.apiarybook.sync.SyncManager;
import com.soltavia.apiarybook.util.AppPreferences;
import com.soltavia.apiarybook.util.KeyboardUtils;

/**
 * Sets a reminder for a record. The record screens pass the reminder text as "reminderTo" and may
 * pass a "dd/MM/yyyy" date as "reminderDate". The reminder is kept as an open to-do of the current
 * apiary starting on that date, which the daily alarm (SchedulingJobService) notifies the day
 * before and on the day.
 */
public class ReminderActivity extends AppCompatActivity implements DateDialog.OnDateSelectedListener {

    private TextView dateView;
    private EditText textField;

    private AppPreferences session = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reminder);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        session = new AppPreferences(this);

        Intent intent = getIntent();
        String reminderDate = intent.getStringExtra("reminderDate");

        if (savedInstanceState != null) {
            // The saved value replaces the extra, so a date picked before a rotation survives even
            // when it differs from the one passed in.
            reminderDate = savedInstanceState.getString("reminder_date_saved");
        }

        dateView = findViewById(R.id.reminder_date);
        dateView.setText(reminderDate);
        dateView.setOnClickListener(this::showDatePicker);

        // The edit text restores its own text after a recreation.
        textField = findViewById(R.id.reminder_text);
        textField.setText(intent.getStringExtra("reminderTo"));

        Button saveButton = findViewById(R.id.reminder_button_save);
        saveButton.setOnClickListener(this::onSaveClicked);
    }

    @Override
    public void onDateSelected(String dateText, String controlAsText) {
        // controlAsText is not checked, because this screen opens only one date picker, tagged
        // reminderDate.
        dateView.setText(dateText);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // A TextView does not keep its text across recreation by default, so the date is saved
        // here by hand; it may be an empty string.
        savedInstanceState.putString("reminder_date_saved", dateView.getText().toString());

        super.onSaveInstanceState(savedInstanceState);
    }

    private void showDatePicker(View view) {
        DateDialog datePickerFragment = new DateDialog();

        Bundle args = new Bundle();
        // The picker receives the current date text, empty when none was passed or picked yet.
        args.putString("dateAsText", dateView.getText().toString());
        args.putString("controlAsText", "reminderDate");

        datePickerFragment.setArguments(args);

        datePickerFragment.show(getSupportFragmentManager(), "datePicker");
    }

    /**
     * A reminder needs a date, as the daily alarm looks the to-dos up by their start date.
     */
    private void onSaveClicked(View view) {
        KeyboardUtils.hideKeyboard(this);

        String date = dateView.getText().toString();
        if (TextUtils.isEmpty(date)) {
            Toast.makeText(this, getString(R.string.action_not_date),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        Task reminder = new Task();
        // The date is stored exactly as the text shown in the date view.
        reminder.setStartDate(date);
        reminder.setSubject(textField.getText().toString());
        // Completion is kept as the string false, so the new to-do starts open.
        reminder.setCompleted("false");
        // The apiary is read at save time, so switching apiaries while this screen is open changes
        // where the reminder lands.
        reminder.setApiaryId(session.getCurrentApiaryId());

        ApiaryDatabase db = new ApiaryDatabase(this);
        db.openDatabase();
        // The returned task carries the id assigned on insert, which the sync entry below needs;
        // the local reminder object has none.
        Task savedReminder = db.insertTodo(reminder);
        db.close();

        SyncManager manager = new SyncManager(this);
        manager.logCreate("todos", savedReminder.getId(), savedReminder);

        Toast.makeText(this, getString(R.string.dialog_saved), Toast.LENGTH_SHORT).show();
        // The screen closes after a successful save; a rejected save keeps it open.
        finish();
    }
}
