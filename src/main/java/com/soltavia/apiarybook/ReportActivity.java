/*
 * Edits one report: date, category, hive count, coordinates, place and description. onCreate
 * resolves the id from the intent or the saved state, loads the record or starts from an empty
 * one, and fills the views. Save validates the input, then inserts or updates through
 * ApiaryDatabase and logs the change with SyncManager. Delete asks for confirmation, removes the
 * row and logs it. Each database helper opens and closes its own connection, and DateDialog and
 * the map screen return the date and coordinates through callbacks.
 */
package com.soltavia.apiarybook;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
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
import com.soltavia.apiarybook.model2.Inspection;
import com.soltavia.apiarybook.sync.SyncManager;
import com.soltavia.apiarybook.util.CoordinateValidator;
import com.soltavia.apiarybook.util.KeyboardUtils;

import java.util.Arrays;

/**
 * Creates or edits one report (a swarm, poisoning, theft and the like) with its place. A null
 * reportId means the report has not been saved yet.
 */
public class ReportActivity extends AppCompatActivity
        implements DateDialog.OnDateSelectedListener {

    /**
     * ReportMapActivity answers this request with RESULT_CANCELED and the "Latitude" and
     * "Longitude" extras.
     */
    private static final int REQUEST_LOCATION = 4239;

    /**
     * Null until the first insert; otherwise set from the intent, the saved state or the insert
     * result.
     */
    private String reportId;
    private TextView dateView;
    private Spinner categorySpinner;
    private EditText hivesEdit;
    private EditText latitudeEdit;
    private EditText longitudeEdit;
    private EditText locationEdit;
    private EditText descriptionEdit;
    private Button deleteButton;
    private String[] categoryValues;

    private Inspection loadReport(String id) {
        ApiaryDatabase db = new ApiaryDatabase(this);
        db.openDatabase();
        Inspection report = db.findReport(id);
        db.close();
        return report;
    }

    private Inspection insertReport(Inspection report) {
        ApiaryDatabase db = new ApiaryDatabase(this);
        db.openDatabase();
        Inspection newReport = db.insertReport(report);
        db.close();
        return newReport;
    }

    private void updateReport(Inspection report) {
        ApiaryDatabase db = new ApiaryDatabase(this);
        db.openDatabase();
        db.updateReport(report);
        db.close();
    }

    private void deleteReport(String id) {
        ApiaryDatabase db = new ApiaryDatabase(this);
        db.openDatabase();
        // The id is kept as text but deleted as an int, so a non-numeric id would make parseInt
        // throw.
        db.deleteReport(Integer.parseInt(id));
        db.close();
    }

    private void onDateClick(View view) {
        DateDialog dialog = new DateDialog();
        Bundle args = new Bundle();
        args.putString("dateAsText", dateView.getText().toString());
        // The reportDate tag lets onDateSelected recognise results meant for the date view.
        args.putString("controlAsText", "reportDate");
        dialog.setArguments(args);
        dialog.show(getSupportFragmentManager(), "datePicker");
    }

    @Override
    public void onDateSelected(String dateText, String controlAsText) {
        // A result tagged with any other control is ignored.
        if (controlAsText.equals("reportDate")) {
            dateView.setText(dateText);
        }
    }

    private void onMapClick(View view) {
        Intent intent = new Intent(this, ReportMapActivity.class);
        intent.putExtra("mode", "edit");
        // The place text and current coordinates go to the map as strings, empty when unset.
        intent.putExtra("name", locationEdit.getText().toString());
        intent.putExtra("lat", latitudeEdit.getText().toString());
        intent.putExtra("lon", longitudeEdit.getText().toString());
        startActivityForResult(intent, REQUEST_LOCATION);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only location results are handled here; every other code goes to the superclass.
        if (requestCode == REQUEST_LOCATION) {
            // A result without data leaves both coordinate fields unchanged.
            if (resultCode == RESULT_CANCELED && data != null) {
                latitudeEdit.setText(data.getStringExtra("Latitude"));
                longitudeEdit.setText(data.getStringExtra("Longitude"));
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The date is required. Coordinates may be left empty, but once given both must be valid.
     */
    private void onSaveClick(View view) {
        KeyboardUtils.hideKeyboard(this);
        String lat = latitudeEdit.getText().toString();
        String lon = longitudeEdit.getText().toString();
        if (TextUtils.isEmpty(dateView.getText().toString())) {
            Toast.makeText(this, getString(R.string.action_not_date), Toast.LENGTH_SHORT).show();
        } else if (!(TextUtils.isEmpty(lat) && TextUtils.isEmpty(lon))
                && !CoordinateValidator.isValidCoordinates(lat, lon)) {
            // Both error strings are joined, since the check does not report which coordinate
            // failed.
            String msg = getString(R.string.latitude_error) + ", " + getString(R.string.longitude_error);
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        } else {
            saveReport();
        }
    }

    /**
     * The first save of a new report keeps the returned id, so later saves update it.
     */
    private void saveReport() {
        Inspection report = new Inspection();
        // A null id selects insert below; otherwise the update carries the same id the screen was
        // opened with.
        report.setId(reportId);
        report.setReportDate(dateView.getText().toString());
        // The spinner lists report_category_titles, in the order of report_category_values.
        report.setCategory(categoryValues[categorySpinner.getSelectedItemPosition()]);
        report.setHives(hivesEdit.getText().toString());
        report.setLatitude(latitudeEdit.getText().toString());
        report.setLongitude(longitudeEdit.getText().toString());
        report.setLocation(locationEdit.getText().toString());
        report.setDescription(descriptionEdit.getText().toString());

        SyncManager sync = new SyncManager(this);
        int message;
        if (reportId == null) {
            // The returned record replaces the local one, so the sync entry gets the stored
            // version with its new id.
            report = insertReport(report);
            reportId = report.getId();
            sync.logCreate("reports", reportId, report);
            message = R.string.dialog_saved;
        } else {
            updateReport(report);
            sync.logUpdate("reports", reportId, report);
            message = R.string.dialog_updated;
        }
        Toast.makeText(this, getString(message), Toast.LENGTH_SHORT).show();
    }

    private void onDeleteClick(View view) {
        if (reportId != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.app_name));
            builder.setMessage(getString(R.string.dialog_sure));
            builder.setPositiveButton(getString(R.string.dialog_yes), (dialog, which) -> confirmDelete(dialog));
            builder.setNegativeButton(getString(R.string.dialog_no), (dialog, which) -> dialog.dismiss());
            builder.create().show();
        }
    }

    private void confirmDelete(DialogInterface dialog) {
        // A report has no dependent rows to look up, so deleting before logging is enough here.
        deleteReport(reportId);
        new SyncManager(this).logDelete("reports", reportId);
        dialog.dismiss();
        // Finishing right away means no save can run against the deleted id.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        reportId = getIntent().getStringExtra("id");
        // A report inserted before recreation keeps its id, so it is updated afterwards.
        if (savedInstanceState != null) {
            reportId = savedInstanceState.getString("report_id_saved");
        }

        // A new report starts from an empty Inspection, so the same fill-in code below serves both
        // cases.
        Inspection report = (reportId != null) ? loadReport(reportId) : new Inspection();
        // Loaded before the spinner selection below, which looks the stored category up in this
        // array.
        categoryValues = getResources().getStringArray(R.array.report_category_values);

        dateView = findViewById(R.id.report_date);
        dateView.setOnClickListener(this::onDateClick);
        categorySpinner = findViewById(R.id.report_categories_spinner);
        hivesEdit = findViewById(R.id.report_hives);
        latitudeEdit = findViewById(R.id.report_latitude);
        longitudeEdit = findViewById(R.id.report_longitude);
        locationEdit = findViewById(R.id.report_location);
        descriptionEdit = findViewById(R.id.report_description);

        dateView.setText(report.getReportDate());
        // The saved date, possibly picked but not yet saved, replaces the stored one; the record's
        // date is the fallback when the key is absent.
        if (savedInstanceState != null) {
            dateView.setText(savedInstanceState.getString("report_date_saved", report.getReportDate()));
        }
        hivesEdit.setText(report.getHives());
        latitudeEdit.setText(report.getLatitude());
        longitudeEdit.setText(report.getLongitude());
        locationEdit.setText(report.getLocation());
        descriptionEdit.setText(report.getDescription());
        // A category not among the values gives -1, and the spinner then keeps its default
        // position.
        int index = Arrays.asList(categoryValues).indexOf(report.getCategory());
        if (index != -1) {
            categorySpinner.setSelection(index);
        }

        Button saveButton = findViewById(R.id.report_button_save);
        saveButton.setOnClickListener(this::onSaveClick);
        Button mapButton = findViewById(R.id.report_button_map);
        mapButton.setOnClickListener(this::onMapClick);
        deleteButton = findViewById(R.id.report_button_delete);
        deleteButton.setOnClickListener(this::onDeleteClick);
        // Only a report with an id can be deleted; onDeleteClick checks the id again before
        // asking.
        if (reportId != null) {
            deleteButton.setVisibility(View.VISIBLE);
        }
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
        // An unsaved report stores a null id, so a recreated screen still inserts on its first
        // save.
        savedInstanceState.putString("report_id_saved", reportId);
        // The date view does not restore its own text the way the edit texts do, so it is saved by
        // hand.
        savedInstanceState.putString("report_date_saved", dateView.getText().toString());
        super.onSaveInstanceState(savedInstanceState);
    }
}
