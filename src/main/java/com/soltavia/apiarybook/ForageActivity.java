package com.soltavia.apiarybook;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.soltavia.apiarybook.database.ApiaryDatabase;
import com.soltavia.apiarybook.model2.ForageSite;
import com.soltavia.apiarybook.sync.SyncManager;
import com.soltavia.apiarybook.util.AppPreferences;
import com.soltavia.apiarybook.util.CoordinateValidator;
import com.soltavia.apiarybook.util.KeyboardUtils;
import com.google.android.material.tabs.TabLayout;

import java.util.Arrays;

/**
 * Add or edit form for a forage site of the current apiary. A null forageId means a new record.
 * After the first save it holds the new id, so later saves update that record instead of inserting
 * again.
 */
public class ForageActivity extends AppCompatActivity {

    private String forageId;
    private EditText nameEdit;
    private EditText scientificEdit;
    private EditText descriptionEdit;
    private EditText locationEdit;
    private EditText distanceEdit;
    private EditText latitudeEdit;
    private EditText longitudeEdit;
    private Spinner startMonthSpinner;
    private Spinner startMonthPartSpinner;
    private Spinner endMonthSpinner;
    private Spinner endMonthPartSpinner;
    private Spinner typeSpinner;
    private Spinner sourceSpinner;
    private String[] monthValues;
    private String[] monthPartValues;
    private String[] forageTypeValues;
    private String[] forageSourceValues;
    private TabLayout mTabLayout;
    private LinearLayout mForageDetailLayout;
    private LinearLayout mForageLocationLayout;
    private Button mapButton;
    private Button saveButton;
    private Button deleteButton;
    private AppPreferences userSession = null;

    private ForageSite insertForage(ForageSite forage) {

        //Save to the local database
        ApiaryDatabase db = new ApiaryDatabase(this);
        db.openDatabase();
        ForageSite newForage = db.insertForage(forage);
        db.close();

        return newForage;

    }

    /**
     * Reads the forageId field rather than the record's id, so saveForage must assign forageId
     * from the inserted record before calling this.
     */
    private void uploadNewForage(ForageSite forage) {

        // Upload to the web service API, async
        SyncManager sm = new SyncManager(this);
        sm.logCreate("forages", forageId, forage);
    }

    //Delete the forage record from the local database
    private void deleteForageRecord(String id) {

        // The id must be a numeric string, otherwise Integer.parseInt throws
        // NumberFormatException.
        ApiaryDatabase db = new ApiaryDatabase(this);
        db.openDatabase();
        db.deleteForage(Integer.parseInt(id));
        db.close();
    }

    private void removeForageSync(String id) {

        //Send delete request to remove the forage from the cloud DB
        SyncManager sm = new SyncManager(this);
        sm.logDelete("forages", id);
    }

    private ForageSite findForage(String id) {

        ApiaryDatabase db = new ApiaryDatabase(this);
        db.openDatabase();
        ForageSite forage = db.findForage(id);
        db.close();

        return forage;
    }

    /**
     * The local delete runs first, then the cloud delete request. Both use forageId, which
     * onDeleteClicked only lets through when it is non-null.
     */
    private void confirmDelete(DialogInterface dialog, int which) {

        //Delete from the database
        deleteForageRecord(forageId);
        //Remove from the cloud DB table
        removeForageSync(forageId);

        dialog.dismiss();

        //Go back to the list of forages.
        finish();
    }

    /**
     * Both coordinates empty saves with no location. If either one is filled, CoordinateValidator
     * decides, and the error toast names both fields whichever one failed.
     */
    private void onSaveClicked(View view) {

        //Hide the on-screen keyboard
        KeyboardUtils.hideKeyboard(this);

        String lat = latitudeEdit.getText().toString();
        String lon = longitudeEdit.getText().toString();

        //No coordinates, then save is ok
        if ((TextUtils.isEmpty(lat) && TextUtils.isEmpty(lon))) {
            saveForage();
        } else {
            //validate coordinates, ok to save if lat and lon are valid
            if (CoordinateValidator.isValidCoordinates(lat, lon)) {
                saveForage();
            } else {
                //Invalid lat or lon, display an info message and exit
                String msg = getString(R.string.latitude_error) + ", " + getString(R.string.longitude_error);
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Only an existing record can be deleted. This check still applies when the button is visible
     * but forageId is null.
     */
    private void onDeleteClicked(View view) {

        if (forageId != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.app_name));
            builder.setMessage(getString(R.string.dialog_sure));
            builder.setPositiveButton(getString(R.string.dialog_yes), (dialog, which) -> confirmDelete(dialog, which));
            builder.setNegativeButton(getString(R.string.dialog_no), (dialog, which) -> dialog.dismiss());

            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    private void openMap(View view) {

        openLocationPicker();
    }

    /**
     * Selected spinner positions index the value arrays, so each array must match its spinner's
     * entries in order and length. The record is built from scratch, so every field saved comes
     * from the form.
     */
    private void saveForage() {

        ForageSite updates = new ForageSite();
        //Insert the sync id, null is ok
        updates.setId(forageId);
        //Save the selected spinner positions,
        //start month, start month part, end month, end month part,
        //type, source
        updates.setStartMonth(monthValues[startMonthSpinner.getSelectedItemPosition()]);
        updates.setStartMonthPart(monthPartValues[startMonthPartSpinner.getSelectedItemPosition()]);
        updates.setEndMonth(monthValues[endMonthSpinner.getSelectedItemPosition()]);
        updates.setEndMonthPart(monthPartValues[endMonthPartSpinner.getSelectedItemPosition()]);
        updates.setType(forageTypeValues[typeSpinner.getSelectedItemPosition()]);
        updates.setSource(forageSourceValues[sourceSpinner.getSelectedItemPosition()]);

        //Save the other form editable fields,
        //name, scientific, description, apiary,
        //location, distance, latitude, longitude
        updates.setName(nameEdit.getText().toString());
        updates.setScientificName(scientificEdit.getText().toString());
        updates.setDescription(descriptionEdit.getText().toString());
        //the current apiary
        updates.setApiaryId(userSession.getCurrentApiaryId());
        updates.setLocation(locationEdit.getText().toString());
        updates.setDistance(distanceEdit.getText().toString());
        updates.setLatitude(latitudeEdit.getText().toString());
        updates.setLongitude(longitudeEdit.getText().toString());

        int message;

        //Wanting to add a new forage
        if (forageId == null) {
            //Save the new forage locally
            ForageSite forage = insertForage(updates);
            //Keep the id of the new forage
            forageId = forage.getId();
            //Upload the new record to the cloud web service
            uploadNewForage(forage);
            message = R.string.dialog_saved;
        } else //Wanting to edit an existing forage
        {
            //Apply the updates to the local forage record
            updateForageRecord(updates);
            //Apply the updates to the cloud web service
            uploadForageUpdate(updates);
            message = R.string.dialog_updated;
        }

        //Display a toast with the result of the action
        //(new forage saved, or forage updated)
        Toast.makeText(this, getString(message), Toast.LENGTH_SHORT).show();

    }

    /**
     * Request code 4238 must match the one checked in onActivityResult. The coordinates are passed
     * exactly as typed, possibly empty.
     */
    private void openLocationPicker() {

        String locationName = nameEdit.getText().toString();
        String latitude = latitudeEdit.getText().toString();
        String longitude = longitudeEdit.getText().toString();

        //Open the map activity with mode edit, forage name
        //and current marker location to provide for
        //coordinate editing.
        Intent intent = new Intent(this, ForagesMapActivity.class);
        intent.putExtra("mode", "edit");
        intent.putExtra("name", locationName);
        intent.putExtra("lat", latitude);
        intent.putExtra("lon", longitude);
        this.startActivityForResult(intent, 4238);

    }

    private void showTip() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.forage_title);
        builder.setIcon(R.drawable.ic_forage);

        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_tip, null);

        TextView tip = dialogView.findViewById(R.id.tip_textView);
        tip.setText(getText(R.string.forage_tip));

        builder.setView(dialogView);

        builder.setPositiveButton(R.string.button_ok, (dialog, id) -> dialog.dismiss());

        AlertDialog dialog = builder.create();
        dialog.show();

    }

    //Update the selected forage details in the database
    private void updateForageRecord(ForageSite forage) {
        ApiaryDatabase db = new ApiaryDatabase(this);
        db.openDatabase();
        db.updateForage(forage);
        db.close();
    }

    //Update forage on cloud web service
    private void uploadForageUpdate(ForageSite forage) {
        SyncManager sm = new SyncManager(this);
        sm.logUpdate("forages", forageId, forage);
    }

    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
        //get the new coordinates to modify the forage location
        if (requestCode == 4238) {

            // Only RESULT_CANCELED is read, so the map screen must return its coordinates with
            // that code. They come back under "Latitude" and "Longitude", not the "lat" and "lon"
            // keys sent.
            if (responseCode == RESULT_CANCELED) {
                //Check for intent data
                if (intent != null) {

                    //Collect the selected latitude and longitude,
                    //set the edit text fields for saving
                    String newLatitude = intent.getStringExtra("Latitude");
                    String newLongitude = intent.getStringExtra("Longitude");

                    latitudeEdit.setText(newLatitude);
                    longitudeEdit.setText(newLongitude);

                } else {
                    Log.d("ForageActivity", "No location, intent data is null");
                }
            }

        } else {
            super.onActivityResult(requestCode, responseCode, intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forage);

        // Set the support action bar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        userSession = new AppPreferences(this);

        //Get the selected forage id, create a new forage for add
        forageId = getIntent().getStringExtra("id");

        //Check saved instance state for this value
        if (savedInstanceState != null) {
            // The restored id overrides the intent extra, so a record inserted before recreation
            // is edited afterwards, not inserted again. onSaveInstanceState always writes this
            // key, possibly as null.
            forageId = savedInstanceState.getString("forage_id_saved");
        }

        ForageSite forage;
        if (forageId != null) {
            //Edit an existing forage
            forage = findForage(forageId);
        } else {
            //Add a new forage
            forage = new ForageSite();
        }

        //String array resources for the spinners
        monthValues = getResources().getStringArray(R.array.month_values);
        monthPartValues = getResources().getStringArray(R.array.month_part_values);
        forageTypeValues = getResources().getStringArray(R.array.forage_type_values);
        forageSourceValues = getResources().getStringArray(R.array.forage_source_values);

        mForageDetailLayout = findViewById(R.id.forage_info_details);
        mForageLocationLayout = findViewById(R.id.forage_info_location);

        // Declared final so the anonymous tab listener can use it. Entry order is details first,
        // then location.
        final LinearLayout[] mTabContents = new LinearLayout[]{
                mForageDetailLayout,
                mForageLocationLayout
        };

        mTabLayout = findViewById(R.id.forage_tabs);
        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                //Hide keyboard to see the contents of the new tab
                KeyboardUtils.hideKeyboard(ForageActivity.this);
                //Hide the currently selected content
                mTabContents[tab.getPosition()].setVisibility(View.GONE);
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                //Show the newly selected content
                mTabContents[tab.getPosition()].setVisibility(View.VISIBLE);
            }
        });

        //Main forage details controls
        nameEdit = findViewById(R.id.forage_name);
        scientificEdit = findViewById(R.id.forage_scientific);
        descriptionEdit = findViewById(R.id.forage_description);

        //Forage location details controls
        locationEdit = findViewById(R.id.forage_location);
        distanceEdit = findViewById(R.id.forage_distance);
        latitudeEdit = findViewById(R.id.forage_latitude);
        longitudeEdit = findViewById(R.id.forage_longitude);

        //Forage months and types (can be edited)
        startMonthSpinner = findViewById(R.id.forage_start_month);
        startMonthPartSpinner = findViewById(R.id.forage_start_month_part);
        endMonthSpinner = findViewById(R.id.forage_end_month);
        endMonthPartSpinner = findViewById(R.id.forage_end_month_part);
        typeSpinner = findViewById(R.id.forage_type);
        sourceSpinner = findViewById(R.id.forage_source);

        //Display the forage details
        nameEdit.setText(forage.getName());
        scientificEdit.setText(forage.getScientificName());
        descriptionEdit.setText(forage.getDescription());

        locationEdit.setText(forage.getLocation());
        distanceEdit.setText(forage.getDistance());
        latitudeEdit.setText(forage.getLatitude());
        longitudeEdit.setText(forage.getLongitude());

        //Assign the start and end months, types and spinners
        int index = Arrays.asList(monthPartValues).indexOf(forage.getStartMonthPart());
        if (index != -1) {
            startMonthPartSpinner.setSelection(index);
        }

        index = Arrays.asList(monthValues).indexOf(forage.getStartMonth());
        if (index != -1) {
            startMonthSpinner.setSelection(index);
        }

        index = Arrays.asList(monthPartValues).indexOf(forage.getEndMonthPart());
        if (index != -1) {
            endMonthPartSpinner.setSelection(index);
        }

        index = Arrays.asList(monthValues).indexOf(forage.getEndMonth());
        if (index != -1) {
            endMonthSpinner.setSelection(index);
        }

        index = Arrays.asList(forageTypeValues).indexOf(forage.getType());
        if (index != -1) {
            typeSpinner.setSelection(index);
        }

        index = Arrays.asList(forageSourceValues).indexOf(forage.getSource());
        if (index != -1) {
            sourceSpinner.setSelection(index);
        }

        saveButton = findViewById(R.id.forage_button_save);
        saveButton.setOnClickListener(this::onSaveClicked);

        deleteButton = findViewById(R.id.forage_button_delete);
        deleteButton.setOnClickListener(this::onDeleteClicked);

        mapButton = findViewById(R.id.forage_button_map);
        mapButton.setOnClickListener(this::openMap);

        //Only show the delete button for an existing forage
        if (forageId != null) {
            // Visibility is set only here at creation. A record inserted later in the same session
            // does not change it.
            deleteButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.forage, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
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

    //Save the selected forage id
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keeps the id across recreation, so a record inserted before it is updated rather than
        // inserted a second time.
        outState.putString("forage_id_saved", forageId);
        super.onSaveInstanceState(outState);
    }
}
