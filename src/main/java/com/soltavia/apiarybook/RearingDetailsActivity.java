/*
 * Shows a read-only summary of one rearing and routes to its editor, its event list, a reminder or
 * deletion. The rearing id comes from the intent or from saved state. The record is loaded in
 * onCreate and again in every onResume, so edits made in RearingActivity appear when the user
 * returns. Deletion from the button or the menu goes through one confirm dialog that logs the sync
 * deletes, removes the local row and closes the screen.
 */
package com.soltavia.apiarybook;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.soltavia.apiarybook.database.ApiaryDatabase;
import com.soltavia.apiarybook.model2.Activity2;
import com.soltavia.apiarybook.sync.SyncManager;

import java.util.Arrays;

public class RearingDetailsActivity extends AppCompatActivity {
    /**
     * The only identity kept across recreation; the rearing itself is always reloaded from this
     * id.
     */
    private String rearingId;
    private Activity2 rearing;
    private TextView numberView;
    private TextView detailsButton;
    private TextView eventsButton;
    private TextView deleteButton;
    private TextView reminderButton;
    private TextView infoView;
    private String[] typeTitles;
    private String[] typeValues;
    private String[] startTitles;
    private String[] startValues;

    /**
     * Used by both the delete button and the delete menu item, so either path asks for
     * confirmation before anything is removed.
     */
    private void showDeleteConfirm() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.app_name));
        builder.setMessage(getString(R.string.dialog_sure));
        builder.setPositiveButton(getString(R.string.dialog_yes), (dialog, id) -> onDeleteConfirmed(dialog, id));
        builder.setNegativeButton(getString(R.string.dialog_no), (dialog, id) -> dialog.dismiss());
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private void syncDeleteRearing(String recordId) {
        new SyncManager(this).logDelete("rearings", recordId);
    }

    private void syncDeleteRearingEvents(String entityName, String parentField, String parentId) {
        new SyncManager(this).logDeletes(entityName, parentField, parentId);
    }

    /**
     * Sync deletes for the rearing and its events are logged before the local row is removed, the
     * same order the editor uses.
     */
    private void deleteRearingAndEvents() {
        syncDeleteRearing(rearingId);
        syncDeleteRearingEvents("rearingevents", "rearingid", rearingId);
        deleteRearingLocal(rearingId);
    }

    private void deleteRearingLocal(String rearingId) {
        ApiaryDatabase db = new ApiaryDatabase(this);
        db.openDatabase();
        // Integer.parseInt throws NumberFormatException for a non-numeric id.
        db.deleteRearing(Integer.parseInt(rearingId));
        db.close();
    }

    /**
     * Passes only the id, so RearingActivity opens in edit mode with date, type and start day
     * locked.
     */
    private void openEditor() {
        Intent i = new Intent(RearingDetailsActivity.this, RearingActivity.class);
        i.putExtra("id", rearingId);
        startActivity(i);
    }

    private Activity2 loadRearing(String rearingId) {
        Activity2 rearing;
        ApiaryDatabase db = new ApiaryDatabase(this);
        db.openDatabase();
        rearing = db.findRearing(rearingId);
        db.close();
        return rearing;
    }

    private void onDeleteConfirmed(DialogInterface dialog, int id) {
        deleteRearingAndEvents();
        dialog.dismiss();
        finish();
    }

    private void onDetailsClick(View view) {
        openEditor();
    }

    private void onEventsClick(Activity2 rearing, View view) {
        openEvents(rearing);
    }

    private void onDeleteClick(View view) {
        showDeleteConfirm();
    }

    private void onReminderClick(Activity2 rearing, View view) {
        openReminder(rearing);
    }

    /**
     * The events screen gets the id and name from the loaded record, not from the rearingId field.
     */
    private void openEvents(Activity2 rearing) {
        Intent i = new Intent(RearingDetailsActivity.this, RearingEventsActivity.class);
        i.putExtra("rearingid", rearing.getId());
        i.putExtra("rearingname", rearing.getName());
        startActivity(i);
    }

    /**
     * Builds three lines: the name with the type title, the start date with the start-day title,
     * then the notes; a rearing named Q1 starts with "Q1 - " followed by its type title. The
     * leading empty string turns a null name into the text null.
     */
    private void showInfo(Activity2 rearing) {
        String info = "" + rearing.getName();
        // A stored type or start day missing from its value array is shown as stored. Each value
        // array and its title array must be in the same order.
        int position = Arrays.asList(typeValues).indexOf(rearing.getType());
        info += " - " + (position >= 0 ? typeTitles[position] : rearing.getType());
        info += "\n" + rearing.getStartDate();
        position = Arrays.asList(startValues).indexOf(rearing.getStartDay());
        info += " - " + (position >= 0 ? startTitles[position] : rearing.getStartDay());
        info += "\n" + rearing.getNotes();
        infoView.setText(info);
        numberView.setText(rearing.getName());
    }

    /**
     * The reminder text joins the check phrase, the rearing title word and the rearing name with
     * spaces, and that text is all ReminderActivity receives.
     */
    private void openReminder(Activity2 rearing) {
        String reminderTo = getString(R.string.reminder_check) + " " +
                getString(R.string.rearing_title) + " " + rearing.getName();
        Intent i = new Intent(RearingDetailsActivity.this, ReminderActivity.class);
        i.putExtra("reminderTo", reminderTo);
        startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rearing_details);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        typeValues = getResources().getStringArray(R.array.rearing_type_values);
        typeTitles = getResources().getStringArray(R.array.rearing_type_titles);
        startValues = getResources().getStringArray(R.array.rearing_start_values);
        startTitles = getResources().getStringArray(R.array.rearing_start_titles);

        // get the rearing id from the intent
        Intent i = getIntent();
        rearingId = i.getStringExtra("id");
        // After recreation the saved id replaces the intent extra.
        if (savedInstanceState != null) {
            rearingId = savedInstanceState.getString("rearing_details_id_saved");
        }

        // The events and reminder click handlers below read the current instance, which onResume
        // reloads.
        rearing = loadRearing(rearingId);

        numberView = findViewById(R.id.rearing_details_number);
        infoView = findViewById(R.id.rearing_details_info);

        detailsButton = findViewById(R.id.rearing_details_details);
        detailsButton.setOnClickListener(this::onDetailsClick);

        eventsButton = findViewById(R.id.rearing_details_events);
        eventsButton.setOnClickListener(view -> onEventsClick(rearing, view));

        deleteButton = findViewById(R.id.rearing_details_delete);
        deleteButton.setOnClickListener(this::onDeleteClick);

        reminderButton = findViewById(R.id.rearing_details_reminder);
        reminderButton.setOnClickListener(view -> onReminderClick(rearing, view));

        // show info
        showInfo(rearing);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            rearing = loadRearing(rearingId);
        } catch (RuntimeException e) {
            // A rearing deleted in its editor is gone, and findRearing throws for the missing row.
            finish();
            return;
        }
        // Reached only after a successful reload, so the summary shows the latest stored values.
        showInfo(rearing);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.rearing_details, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.action_rearing_delete) {
            showDeleteConfirm();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // remember the current rearing id across recreation
        outState.putString("rearing_details_id_saved", rearingId);
        super.onSaveInstanceState(outState);
    }
}
