/*
 * Edits one trip record, made of a departure, a destination and some details spread over three
 * tabs, then writes it to the local database and logs the change with SyncManager. onCreate takes
 * the trip id from the launching intent or from saved state, loads that record or starts an empty
 * one, fills the form and wires the listeners. Dates arrive through DateDialog's callback and
 * coordinates through the map screen's result. Save checks the departure date and both coordinate
 * pairs before writing. The tripId field decides between insert and update and is kept across
 * recreation.
 */
package com.soltavia.apiarybook;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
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
import com.soltavia.apiarybook.dialog.DateDialog;
import com.soltavia.apiarybook.model2.HiveTransport;
import com.soltavia.apiarybook.sync.SyncManager;
import com.soltavia.apiarybook.util.AppPreferences;
import com.soltavia.apiarybook.util.CoordinateValidator;
import com.soltavia.apiarybook.util.KeyboardUtils;
import com.google.android.material.tabs.TabLayout;

import java.util.Arrays;

public class PastoralTripActivity extends AppCompatActivity
        implements DateDialog.OnDateSelectedListener {

    private EditText departureCountyInput;
    private EditText departureLatitudeInput;
    private EditText departureLongitudeInput;
    private EditText destinationCountyInput;
    private EditText destinationLatitudeInput;
    private EditText destinationLongitudeInput;
    private EditText harvestTypeInput;
    private EditText hiveNoInput;
    private EditText notesInput;
    private Spinner scopeSpinner;
    private Button saveButton;
    private Button deleteButton;
    private Button departureMapButton;
    private Button destinationMapButton;
    private TextView departureDateView;
    private TextView destinationDateView;
    private TabLayout tabLayout;
    private LinearLayout departureLayout;
    private LinearLayout destinationLayout;
    private LinearLayout detailsLayout;

    /**
     * Filled from the pastoral_trip_scope_values array in onCreate; save and onCreate both map
     * between this array and the spinner by position.
     */
    private String[] scopeValues;
    /**
     * Null until the trip exists locally. save sets it after the first insert, so later saves on
     * this screen update instead of inserting again.
     */
    private String tripId;
    /**
     * Created in onCreate; save reads the current apiary id from it and onTipConfirmed writes the
     * tip flag through it.
     */
    private AppPreferences session = null;

    /**
     * Copies every form field into a new HiveTransport and persists it. onSaveClick calls this
     * only after its checks have passed.
     */
    private void save()
    {
        int msgId = 0;

        HiveTransport hiveTrip = new HiveTransport();
        hiveTrip.setId(tripId);
        hiveTrip.setDepartureDate(departureDateView.getText().toString());
        hiveTrip.setDepartureCounty(departureCountyInput.getText().toString());
        hiveTrip.setDepartureLatitude(departureLatitudeInput.getText().toString());
        hiveTrip.setDepartureLongitude(departureLongitudeInput.getText().toString());
        hiveTrip.setDestinationDate(destinationDateView.getText().toString());
        hiveTrip.setDestinationCounty(destinationCountyInput.getText().toString());
        hiveTrip.setDestinationLatitude(destinationLatitudeInput.getText().toString());
        hiveTrip.setDestinationLongitude(destinationLongitudeInput.getText().toString());
        hiveTrip.setHarvestType(harvestTypeInput.getText().toString());
        hiveTrip.setHiveNo(hiveNoInput.getText().toString());
        hiveTrip.setNotes(notesInput.getText().toString());
        hiveTrip.setApiaryId(session.getCurrentApiaryId());
        // The selected spinner position is used directly as an index into scopeValues, so the
        // spinner entries must follow the same order as that array.
        hiveTrip.setScope(scopeValues[scopeSpinner.getSelectedItemPosition()]);

        // The local insert runs first because it returns the record with its id. tripId is set
        // from it before uploadInsert, which logs the create under that id.
        if (tripId == null) {
            hiveTrip = insertLocal(hiveTrip);
            tripId = hiveTrip.getId();
            uploadInsert(hiveTrip);
            msgId = R.string.dialog_saved;
        } else {
            updateLocal(hiveTrip);
            uploadUpdate(hiveTrip);
            msgId = R.string.dialog_updated;
        }
        Toast toast = Toast.makeText(this, getString(msgId), Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * The extras "mode", "name", "lat" and "lon" are the keys PastoralTripMapActivity reads. It
     * parses lat and lon as doubles, so empty or non-numeric text leaves it at 0,0 and no marker
     * is drawn. The request code tells onActivityResult which pair of coordinate fields to fill.
     */
    private void openMapEditor(String mapTitle, String lat, String lon, int requestCode)
    {
        Intent mapIntent = new Intent(this, PastoralTripMapActivity.class);
        mapIntent.putExtra("mode", "edit");
        mapIntent.putExtra("name", mapTitle);
        mapIntent.putExtra("lat", lat);
        mapIntent.putExtra("lon", lon);
        startActivityForResult(mapIntent, requestCode);
    }

    private void showTipDialog()
    {
        AlertDialog.Builder dlg = new AlertDialog.Builder(this);
        dlg.setTitle(R.string.pastoral_trip_title);
        dlg.setIcon(R.drawable.ic_pastoral_trips);
        // Inflated with no parent because the view goes into the dialog through setView.
        View tipView = getLayoutInflater().inflate(R.layout.dialog_tip, null);
        TextView textView = (TextView) tipView.findViewById(R.id.tip_textView);
        textView.setText(getText(R.string.pastoral_trip_tip));
        dlg.setView(tipView);

        dlg.setPositiveButton(R.string.button_ok, (DialogInterface.OnClickListener)
                (dialog, which) -> { onTipConfirmed(dialog, which); });

        dlg.create().show();
    }

    @Override
    public void onDateSelected(String dateAsISO8601Text, String control)
    {
        updateDate(dateAsISO8601Text, control);
    }

    /**
     * The control tag must be exactly "departureDate" or "destinationDate", matching what the
     * click handlers pass. Any other tag changes nothing.
     */
    private void updateDate(String date, String control)
    {
        if ( control.equals("departureDate") )
            departureDateView.setText(date);
        if ( control.equals("destinationDate") )
            destinationDateView.setText(date);
    }

    private void uploadUpdate(HiveTransport record)
    {
        SyncManager syncManager = new SyncManager(this);
        // Uses the tripId field rather than record.getId(). The two match because save sets the
        // record id from tripId.
        syncManager.logUpdate("pastoraltrips", tripId, record);
    }

    /**
     * Each database helper opens a new ApiaryDatabase and closes it before returning, so no
     * connection is held between calls.
     */
    private void updateLocal(HiveTransport record)
    {
        ApiaryDatabase db = new ApiaryDatabase(this);
        db.openDatabase();
        db.updatePastoralTrip(record);
        db.close();
    }

    private void uploadInsert(HiveTransport record)
    {
        SyncManager syncManager = new SyncManager(this);
        syncManager.logCreate("pastoraltrips", tripId, record);
    }

    private HiveTransport insertLocal(HiveTransport record)
    {
        ApiaryDatabase db = new ApiaryDatabase(this);
        db.openDatabase();
        record = db.insertPastoralTrip(record);
        db.close();

        return record;
    }

    private void deleteRemote(String tripId)
    {
        SyncManager syncManager = new SyncManager(this);
        syncManager.logDelete("pastoraltrips", tripId);
    }

    private void deleteLocal(String tripId)
    {
        ApiaryDatabase db = new ApiaryDatabase(this);
        db.openDatabase();
        // The id is stored as text but deleted as an int. Integer.parseInt throws
        // NumberFormatException on anything that is not a decimal integer, for example "12a".
        db.deletePastoralTrip(Integer.parseInt(tripId));
        db.close();
    }

    private HiveTransport loadLocal(String tripId)
    {
        ApiaryDatabase db = new ApiaryDatabase(this);
        db.openDatabase();
        // Called from onCreate only when tripId is non-null. The returned record is read there
        // without a null check.
        HiveTransport hiveTrip = db.findPastoralTrip(tripId);
        db.close();

        return hiveTrip;
    }

    /**
     * Deletes locally, then logs the delete for sync, then closes the screen, since the form no
     * longer has a record behind it.
     */
    private void onDeleteConfirmed(DialogInterface dialog, int which) {
        deleteLocal(tripId);
        deleteRemote(tripId);
        dialog.dismiss();
        finish();
    }

    private void onDepartureDateClick(View view) {
        DateDialog dialogFragment = new DateDialog();
        Bundle dialogArgs = new Bundle();
        // The current text goes along so the picker can open on the date already shown. The tag
        // tells onDateSelected which view to update.
        dialogArgs.putString("dateAsText", departureDateView.getText().toString());
        dialogArgs.putString("controlAsText", "departureDate");
        dialogFragment.setArguments(dialogArgs);
        dialogFragment.show(getSupportFragmentManager(), "datePicker");
    }

    private void onDestinationDateClick(View view) {
        DateDialog dialogFragment = new DateDialog();
        Bundle dialogArgs = new Bundle();
        dialogArgs.putString("dateAsText", destinationDateView.getText().toString());
        dialogArgs.putString("controlAsText", "destinationDate");
        dialogFragment.setArguments(dialogArgs);
        dialogFragment.show(getSupportFragmentManager(), "datePicker");
    }

    /**
     * Only the departure date is required. A missing destination date does not stop the save.
     */
    private void onSaveClick(View view) {

        KeyboardUtils.hideKeyboard(this);

        String dateAsISO8601Text = departureDateView.getText().toString();
        if ( TextUtils.isEmpty(dateAsISO8601Text)) {
            String msgError = getString(R.string.pastoral_trip_departure_title) + ": " +  getString(R.string.action_not_date);
            Toast toast = Toast.makeText(this, msgError, Toast.LENGTH_SHORT);
            toast.show();
        } else {
            String latitude = departureLatitudeInput.getText().toString();
            String longitude = departureLongitudeInput.getText().toString();
            // A coordinate pair passes when both fields are empty. Otherwise both go to
            // CoordinateValidator, so latitude "45.1" with an empty longitude is still validated
            // as a pair.
            if (!(TextUtils.isEmpty(latitude) && TextUtils.isEmpty(longitude)) &&
                    !CoordinateValidator.isValidCoordinates(latitude, longitude)) {
                String msgError = getString(R.string.pastoral_trip_departure_title) + ": " +
                        getString(R.string.latitude_error) + ", " +
                        getString(R.string.longitude_error);
                Toast toast = Toast.makeText(this, msgError, Toast.LENGTH_SHORT);
                toast.show();
            } else {
                // The destination pair is checked only after the departure pair passes, so at most
                // one error toast shows per tap.
                latitude = destinationLatitudeInput.getText().toString();
                longitude = destinationLongitudeInput.getText().toString();
                if (!(TextUtils.isEmpty(latitude) && TextUtils.isEmpty(longitude)) &&
                        !CoordinateValidator.isValidCoordinates(latitude, longitude)) {
                    String msgError = getString(R.string.pastoral_trip_destination_title) + ": " +
                            getString(R.string.latitude_error) + ", " +
                            getString(R.string.longitude_error);
                    Toast toast = Toast.makeText(this, msgError, Toast.LENGTH_SHORT);
                    toast.show();
                } else {
                    save();
                }
            }
        }
    }

    private void onDeleteClick(View view) {
        // A trip that has never been saved has no record to delete, so the tap does nothing until
        // tripId is set.
        if ( tripId != null ) {
            AlertDialog.Builder dlg = new AlertDialog.Builder(this);
            dlg.setTitle(getString(R.string.app_name));
            dlg.setMessage(getString(R.string.dialog_sure));

            dlg.setPositiveButton(getString(R.string.dialog_yes), (DialogInterface.OnClickListener)
                    (dialog, which) -> { onDeleteConfirmed(dialog, which); });

            dlg.setNegativeButton(getString(R.string.dialog_no), (DialogInterface.OnClickListener)
                    (dialog, which) -> { dialog.dismiss(); });

            dlg.create().show();
        }
    }

    private void onDepartureMapClick(View view) {
        // The county text becomes the marker title on the map screen.
        openMapEditor(departureCountyInput.getText().toString(),
                              departureLatitudeInput.getText().toString(),
                              departureLongitudeInput.getText().toString(), 4523);
    }

    private void onDestinationMapClick(View view) {
        openMapEditor(destinationCountyInput.getText().toString(),
                              destinationLatitudeInput.getText().toString(),
                              destinationLongitudeInput.getText().toString(), 4524);
    }

    private void onTipConfirmed(DialogInterface dialog, int which)
    {
        // Records in preferences that the tip was acknowledged. This screen does not read the flag
        // back.
        session.setPastoralTripTip(Boolean.TRUE);
        dialog.dismiss();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent record)
    {
        // receive the location from the map

        if (requestCode == 4523 && resultCode == RESULT_CANCELED) {
            // The map screen returns RESULT_CANCELED with "Latitude" and "Longitude" extras, so this
            // code and these keys must stay in step with PastoralTripMapActivity.
            if (record != null) {
                // The map screen builds these extras by string-concatenating doubles, for example
                // "45.5,". They overwrite whatever the fields held before.
                String latitude = record.getStringExtra("Latitude");
                String longitude = record.getStringExtra("Longitude");
                departureLatitudeInput.setText(latitude);
                departureLongitudeInput.setText(longitude);
            } else {
                Log.d("PastoralTripActivity", "No location, intent data is null");
            }
        }

        // 4524 is the destination map request from onDestinationMapClick.
        if (requestCode == 4524) {
            if (resultCode == RESULT_CANCELED) {
                if (record != null) {
                    String latitude = record.getStringExtra("Latitude");
                    String longitude = record.getStringExtra("Longitude");
                    destinationLatitudeInput.setText(latitude);
                    destinationLongitudeInput.setText(longitude);
                } else {
                    Log.d("PastoralTripActivity", "No location, intent data is null");
                }
            }
        }
        else
            super.onActivityResult(requestCode, resultCode, record);
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: tripId must be known before loading, and every view must be found
        // before any data or listener is attached.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pastoral_trip);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        session = new AppPreferences(this);

        final Intent intent = getIntent();
        tripId = intent.getStringExtra("id");
        if ( savedInstanceState != null )
            tripId = savedInstanceState.getString("pastoral_trip_id_saved");

        HiveTransport hiveTrip;
        if ( tripId != null )
            hiveTrip = loadLocal(tripId);
        else
        {
            // An empty record lets the display code below run the same way for a new trip.
            hiveTrip = new HiveTransport();
        }

        // create an array with scope values for hive transport

        scopeValues = getResources().getStringArray(R.array.pastoral_trip_scope_values);

        // get tabs

        departureLayout = findViewById(R.id.pastoral_trip_info_departure);
        // The three content panels are shown and hidden by the tab listener instead of being
        // separate screens.
        destinationLayout = findViewById(R.id.pastoral_trip_info_destination);
        detailsLayout = findViewById(R.id.pastoral_trip_info_details);

        // The array is indexed by tab position, so the tabs must be ordered departure,
        // destination, details, and the layout must not hold more than three tabs.
        final LinearLayout[] tabLayouts = {departureLayout, destinationLayout, detailsLayout};

        tabLayout = findViewById(R.id.pastoral_trip_tabs);

        // set listeners

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // hide keyboard
                KeyboardUtils.hideKeyboard(PastoralTripActivity.this);
                // hide tab content
                tabLayouts[tab.getPosition()].setVisibility(View.GONE);
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // show current tab content
                tabLayouts[tab.getPosition()].setVisibility(View.VISIBLE);
            }
        });

        // departure

        departureDateView = findViewById(R.id.pastoral_trip_departure_date);
        // The date views are read-only displays. Tapping one opens DateDialog, and the result
        // returns through onDateSelected.
        departureDateView.setOnClickListener(this::onDepartureDateClick);
        departureCountyInput = findViewById(R.id.pastoral_trip_departure_county);
        departureLatitudeInput = findViewById(R.id.pastoral_trip_departure_latitude);
        departureLongitudeInput = findViewById(R.id.pastoral_trip_departure_longitude);
        // destination

        destinationDateView = findViewById(R.id.pastoral_trip_destination_date);
        destinationDateView.setOnClickListener(this::onDestinationDateClick);
        destinationCountyInput = findViewById(R.id.pastoral_trip_destination_county);
        destinationLatitudeInput = findViewById(R.id.pastoral_trip_destination_latitude);
        destinationLongitudeInput = findViewById(R.id.pastoral_trip_destination_longitude);
        // details

        harvestTypeInput = findViewById(R.id.pastoral_trip_harvest_type);
        hiveNoInput  = findViewById(R.id.pastoral_trip_hiveno);
        notesInput  = findViewById(R.id.pastoral_trip_notes);
        scopeSpinner = findViewById(R.id.pastoral_trip_scope_spinner);

        // display data

        departureDateView.setText(hiveTrip.getDepartureDate());
        departureCountyInput.setText(hiveTrip.getDepartureCounty());
        departureLatitudeInput.setText(hiveTrip.getDepartureLatitude());
        departureLongitudeInput.setText(hiveTrip.getDepartureLongitude());
        destinationDateView.setText(hiveTrip.getDestinationDate());
        destinationCountyInput.setText(hiveTrip.getDestinationCounty());
        destinationLatitudeInput.setText(hiveTrip.getDestinationLatitude());
        destinationLongitudeInput.setText(hiveTrip.getDestinationLongitude());
        if ( savedInstanceState != null )
        {
            // Dates picked but not yet saved are restored from the bundle. If the key is missing,
            // the stored value is used instead.
            departureDateView.setText(savedInstanceState.getString("pastoral_trip_departure_date_saved", hiveTrip.getDepartureDate()));
            destinationDateView.setText(savedInstanceState.getString("pastoral_trip_destination_date_saved", hiveTrip.getDestinationDate()));
        }
        harvestTypeInput.setText(hiveTrip.getHarvestType());
        hiveNoInput.setText(hiveTrip.getHiveNo());
        notesInput.setText(hiveTrip.getNotes());
        // indexOf returns -1 when the stored scope is null or not in the array, for example "" on
        // a new trip. The spinner then keeps its default selection.
        int indexOfScope = Arrays.asList(scopeValues).indexOf(hiveTrip.getScope());
        if ( indexOfScope != -1 )
            scopeSpinner.setSelection(indexOfScope);

        // buttons

        saveButton = findViewById(R.id.pastoral_trip_button_save);
        // Listeners are attached only after the views are filled, so filling the form fires no
        // click handlers.
        saveButton.setOnClickListener(this::onSaveClick);
        deleteButton = findViewById(R.id.pastoral_trip_button_delete);
        deleteButton.setOnClickListener(this::onDeleteClick);
        departureMapButton = findViewById(R.id.pastoral_trip_departure_button_map);
        departureMapButton.setOnClickListener(this::onDepartureMapClick);
        destinationMapButton = findViewById(R.id.pastoral_trip_destination_button_map);
        destinationMapButton.setOnClickListener(this::onDestinationMapClick);
        // main buttons (delete)

        if ( tripId != null )
            deleteButton.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.pastoral_trip, menu);
        // Returning true makes the inflated menu, with the tip action, visible in the toolbar.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();

        // The tip dialog opens only on request. This screen never opens it by itself.
        if (id == R.id.action_tip) {
            showTipDialog();
            return true;
        }
        // Up navigation closes the screen without saving, so unsaved edits are dropped.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Always call the superclass so it can save the view hierarchy state
        outState.putString("pastoral_trip_id_saved", tripId);
        outState.putString("pastoral_trip_departure_date_saved", departureDateView.getText().toString());
        outState.putString("pastoral_trip_destination_date_saved", destinationDateView.getText().toString());
        super.onSaveInstanceState(outState);
    }
}
