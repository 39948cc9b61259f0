/*
 * Shows a map for forage sites in a mode taken from the launching intent. In "view" mode,
 * onMapReady marks the current apiary with a 3000 m circle and also marks each of its forage sites
 * that has coordinates. In any other mode, taps place a single marker, and "edit" mode first shows
 * the location passed in. A tap runs placeMarker, which stores the point in the latitude and
 * longitude fields, and then a prompt whose confirmation hands the point back to the caller
 * through returnLocation. Those fields survive recreation through the saved state and also feed
 * openInMaps. Location permission passes through enableMyLocation, onRequestPermissionsResult and
 * a flag read in onResumeFragments.
 */
package com.soltavia.apiarybook;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.soltavia.apiarybook.database.ApiaryDatabase;
import com.soltavia.apiarybook.dialog.MapTypeDialogFragment;
import com.soltavia.apiarybook.model2.Apiary;
import com.soltavia.apiarybook.model2.ForageSite;
import com.soltavia.apiarybook.util.AppPreferences;
import com.soltavia.apiarybook.util.PermissionUtils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;

public class ForagesMapActivity extends AppCompatActivity implements OnMapReadyCallback,
        GoogleMap.OnMapClickListener, ActivityCompat.OnRequestPermissionsResultCallback,
        MapTypeDialogFragment.OnMapTypeSetListener {

    /**
     * Null until onMapReady runs; enableMyLocation and onMapTypeSet check for that.
     */
    private GoogleMap map;
    /**
     * Set when the location permission is refused and cleared once the rationale dialog has been
     * shown on resume.
     */
    private boolean locationDenied = false;
    private String mode = "view";
    private String locationName;
    /**
     * A location where both coordinates are 0.0 counts as no location in returnLocation and
     * openInMaps.
     */
    private double latitude = 0.0;
    private double longitude = 0.0;

    private AppPreferences apiaryHelper = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forages_map);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        apiaryHelper = new AppPreferences(this);
        Intent intent = getIntent();
        // The mode is read from the intent on every creation and is not saved, because the same
        // intent is returned after recreation.
        mode = intent.getStringExtra("mode");
        locationName = intent.getStringExtra("name");
        // Coordinates arrive as strings; a missing or unparsable value is logged and leaves that
        // coordinate at 0.0, while one parsed before the failure is kept.
        try {
            latitude = Double.parseDouble(intent.getStringExtra("lat"));
            longitude = Double.parseDouble(intent.getStringExtra("lon"));
        } catch (Exception ex) {
            Log.e("ForagesMapActivity", ex.toString());
        }
        // use saved instance state if there (rotation)
        if (savedInstanceState != null) {
            // After rotation the saved values override the intent, so the coordinates of a tap
            // made before rotating are kept.
            locationName = savedInstanceState.getString("forages_map_name_saved");
            latitude = savedInstanceState.getDouble("forages_map_lat_saved");
            longitude = savedInstanceState.getDouble("forages_map_lon_saved");
        }
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        if (savedInstanceState == null) {
            mapFragment.setRetainInstance(true);
        }
        // The map arrives later through onMapReady; until then map stays null.
        mapFragment.getMapAsync(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.forages_map, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_tip) {
            showTipDialog();
            return true;
        }

        if (id == R.id.action_maps) {
            openInMaps();
            return true;
        }

        if (id == R.id.action_type) {
            showMapTypeDialog();
            return true;
        }

        // Respond to the action bar's Up/Home button
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        // The rationale dialog is shown here rather than in onRequestPermissionsResult, so its
        // fragment transaction runs once fragments are resumed; clearing the flag shows it once
        // per refusal.
        if (locationDenied) {
            showPermissionRationale();
            locationDenied = false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Code 1 is the code enableMyLocation uses for its request; results for any other code are
        // ignored.
        if (requestCode != 1) {
            return;
        }
        if (PermissionUtils.isPermissionGranted(permissions, grantResults,
                Manifest.permission.ACCESS_FINE_LOCATION)) {
            // enable location layer
            enableMyLocation();
        } else {
            // Display the missing permission error dialog on resume of activity
            locationDenied = true;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putString("forages_map_name_saved", locationName);
        savedInstanceState.putDouble("forages_map_lat_saved", latitude);
        savedInstanceState.putDouble("forages_map_lon_saved", longitude);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.map = googleMap;

        this.map.getUiSettings().setZoomControlsEnabled(true);

        // Add a map listener.
        this.map.setOnMapClickListener(this);

        // enable location layer if permitted, else request permission
        enableMyLocation();

        // Any mode other than "view" goes to the else branch, but only "edit" draws a starting
        // marker there.
        if (mode.equals("view")) {
            String apiaryId = apiaryHelper.getCurrentApiaryId();
            Apiary apiary = loadApiary(apiaryId);
            double apiaryLat = 0.0;
            double apiaryLon = 0.0;
            String apiaryName = apiary.getApiary();
            try {
                apiaryLat = Double.parseDouble(apiary.getLatitude());
                apiaryLon = Double.parseDouble(apiary.getLongitude());
            } catch (Exception ex) {
                Log.e("ForagesMapActivity", ex.toString());
            }
            // A zero in either coordinate, including one left by a parse failure, skips the apiary
            // marker, circle and camera move, so the map keeps its default position.
            if (apiaryLat != 0.0 && apiaryLon != 0.0) {
                LatLng apiaryPosition = new LatLng(apiaryLat, apiaryLon);
                // default marker for apiary
                map.addMarker(new MarkerOptions()
                        .position(apiaryPosition)
                        .title(apiaryName)).showInfoWindow();
                // circle of 3000 m around apiary
                map.addCircle(new CircleOptions()
                        .center(apiaryPosition)
                        .radius(3000.0d)
                        .strokeColor(Color.GRAY)
                );
                // move to 12.0 zoom around lat - lon with duration of 2 secs
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(apiaryPosition, 12.0f), 2000, null);
            }
            // add forages to map
            List<ForageSite> forageSites = loadForages(apiaryId);
            // Each site is read the same way as the apiary, so a site with a zero or unparsable
            // coordinate gets no marker.
            for (ForageSite site : forageSites) {
                double forageLat = 0.0;
                double forageLon = 0.0;
                String name = site.getName();
                try {
                    forageLat = Double.parseDouble(site.getLatitude());
                    forageLon = Double.parseDouble(site.getLongitude());
                } catch (Exception ex) {
                    Log.e("ForagesMapActivity", ex.toString());
                }
                // check to prevent markers at 0
                if (forageLat != 0.0 && forageLon != 0.0) {
                    LatLng foragePosition = new LatLng(forageLat, forageLon);
                    // add blue marker for forage
                    map.addMarker(new MarkerOptions()
                            .position(foragePosition)
                            .title(name)
                            .icon(BitmapDescriptorFactory.defaultMarker(
                                    240.0f)));
                }
            }
        } else {
            if (mode.equals("edit")) {
                // show the current location, user may choose another
                if (latitude != 0.0 && longitude != 0.0) {
                    // This starting marker stays until the first tap, when placeMarker clears the
                    // map.
                    LatLng currSelected = new LatLng(latitude, longitude);
                    map.addMarker(new MarkerOptions()
                            .position(currSelected)
                            .title(locationName)
                            .icon(BitmapDescriptorFactory.defaultMarker(
                                    240.0f)));
                    // move to 12.0 zoom around lat - lon with duration of 2 secs
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(currSelected, 12.0f), 2000, null);
                }
            }
        }
    }

    /**
     * Without fine-location permission this starts request 1, and onRequestPermissionsResult calls
     * back here once it is granted; with the permission it turns on the my-location layer, but
     * only once the map exists.
     */
    private void enableMyLocation() {
        // request fine location permission if not granted yet
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            PermissionUtils.requestPermission(this, 1,
                    Manifest.permission.ACCESS_FINE_LOCATION, true);
        } else {
            if (map != null) {
                // access to Location Services permission has been granted to the app
                map.setMyLocationEnabled(true);
            }
        }
    }

    @Override
    public void onMapClick(LatLng latLng) {
        // no marker placement in view mode
        if (mode.equals("view")) {
            return;
        }
        // The marker is placed and stored before the prompt, so cancelling the prompt keeps the
        // new coordinates, which openInMaps then uses.
        placeMarker(latLng);
        showLocationPrompt();
    }

    /**
     * Only OK hands the location back; Cancel just closes the dialog and the user can tap again.
     */
    private void showLocationPrompt() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.apiary_map_title));
        builder.setIcon(R.drawable.ic_location);
        builder.setMessage(getString(R.string.action_location));
        builder.setPositiveButton(getString(R.string.dialog_ok), (dialog, id) ->
                onLocationConfirmed(dialog, id)
        );
        builder.setNegativeButton(getString(R.string.dialog_cancel), (dialog, id) -> {
                    dialog.dismiss();
                }
        );
        builder.create().show();
    }

    /**
     * map.clear removes every marker and circle, so only the tapped point remains, titled with the
     * name from the intent.
     */
    private void placeMarker(LatLng latLng) {
        // remove any existing marker
        map.clear();
        // add a marker for forage
        map.addMarker(new MarkerOptions()
                .position(latLng)
                .title(locationName));
        // save map values of placed marker
        latitude = latLng.latitude;
        longitude = latLng.longitude;
    }

    private void onLocationConfirmed(DialogInterface dialog, int id) {
        dialog.dismiss();
        returnLocation();
    }

    /**
     * Only a point with both coordinates at 0.0 is refused; latitude 0.0 with longitude 10.0, for
     * example, is still returned.
     */
    private void returnLocation() {
        // check on location
        if (latitude == 0.0d && longitude == 0.0d) {
            Toast.makeText(this, getString(R.string.action_no_location),
                    Toast.LENGTH_LONG).show();
        } else {
            // create result
            Intent resultIntent = new Intent();
            // Coordinates go back as strings built by concatenation, so 51.5 becomes "51.5",
            // matching the string form in which lat and lon are read.
            resultIntent.putExtra("Latitude", "" +
                    latitude);
            resultIntent.putExtra("Longitude", "" +
                    longitude);
            // notify parent
            setResult(RESULT_CANCELED, resultIntent);
            // return to parent
            finish();
        }
    }

    /**
     * Uses the activity's stored coordinates, which in "view" mode are the ones passed in the
     * intent, not the apiary's position.
     */
    private void openInMaps() {
        if (latitude == 0.0d && longitude == 0.0d) {
            Toast.makeText(this, getString(R.string.action_no_location),
                    Toast.LENGTH_LONG).show();
        } else {
            // For latitude 51.5, longitude -0.12 and the name Hill this builds
            // geo:0,0?q=51.5,-0.12(Hill); without a name the part in brackets is left out.
            String loc = "geo:0,0?q=" + latitude + "," + longitude;
            // add name if there
            if (!TextUtils.isEmpty(locationName)) {
                loc += "(" + locationName + ")";
            }
            Uri gmmIntentUri = Uri.parse(loc);
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
            mapIntent.setPackage("com.google.android.apps.maps");
            // The intent is limited to the Google Maps package; if no activity there can handle
            // it, resolveActivity returns null and nothing happens.
            if (mapIntent.resolveActivity(getPackageManager()) != null) {
                startActivity(mapIntent);
            }
        }
    }

    /**
     * Opens the database for a single lookup of the apiary and closes it before returning.
     */
    private Apiary loadApiary(String apiaryId) {
        ApiaryDatabase database = new ApiaryDatabase(this);
        database.openDatabase();
        Apiary apiary = database.findApiary(apiaryId);
        database.close();
        return apiary;
    }

    private List<ForageSite> loadForages(String apiaryId) {
        ApiaryDatabase database = new ApiaryDatabase(this);
        database.openDatabase();
        List<ForageSite> forages = database.listForages(apiaryId,
                null, null, "ASC");
        database.close();
        return forages;
    }

    /**
     * This activity implements the fragment's OnMapTypeSetListener, and onMapTypeSet applies the
     * chosen type.
     */
    private void showMapTypeDialog() {
        try {
            MapTypeDialogFragment mapDialog = new MapTypeDialogFragment();
            mapDialog.show(getSupportFragmentManager(),
                    "MapTypeDialogFragment");
        } catch (Exception ex) {
            Log.e("ForagesMapActivity", ex.toString());
        }
    }

    /**
     * An unknown type string falls back to the normal map, and a call that comes before the map is
     * ready is ignored.
     */
    @Override
    public void onMapTypeSet(String mapType) {
        if (map != null) {
            switch (mapType) {
                case "map":
                    map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    break;
                case "satellite":
                    map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                    break;
                case "terrain":
                    map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                    break;
                default:
                    map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    break;
            }
        }
    }

    // show the dialog for a denied location permission
    private void showPermissionRationale() {
        PermissionUtils.DeniedDialogFragment
                .newInstance(true).show(getSupportFragmentManager(), "dialog");
    }

    /**
     * "edit" mode adds the select tip after a blank line; every other mode shows only the base
     * tip.
     */
    private void showTipDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.apiary_map_title);
        builder.setIcon(R.drawable.ic_info);
        View tipDialogView = getLayoutInflater().inflate(R.layout.dialog_tip,
                null);
        // use base tip
        String instructions = getText(R.string.forages_map_tip).toString();
        // edit mode adds the select tip
        if (mode.equals("edit")) {
            instructions += "\n\n";
            instructions += getText(R.string.forages_map_select_tip).toString();
        }
        TextView tipText = tipDialogView.findViewById(R.id.tip_textView);
        tipText.setText(instructions);
        builder.setView(tipDialogView);
        builder.setPositiveButton(R.string.button_ok,
                (dialog, id) -> {
                    dialog.dismiss();
                }
        );
        builder.create().show();
    }

}
