package com.soltavia.apiarybook;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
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

import com.soltavia.apiarybook.dialog.MapTypeDialogFragment;
import com.soltavia.apiarybook.util.PermissionUtils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Map screen for picking or showing one point. In any mode other than "view", tapping the map or
 * the own-location dot moves the single marker. The chosen point goes back to the caller as text
 * extras.
 */
public class PastoralTripMapActivity extends AppCompatActivity
        implements OnMapReadyCallback,
        GoogleMap.OnMapClickListener,
        GoogleMap.OnMyLocationButtonClickListener,
        GoogleMap.OnMyLocationClickListener,
        ActivityCompat.OnRequestPermissionsResultCallback,
        MapTypeDialogFragment.OnMapTypeSetListener {

    private GoogleMap googleMap;
    private boolean permissionDenied = false;
    /**
     * Overwritten in onCreate from the "mode" extra.
     */
    private String mode = "view";
    private String placeName;
    /**
     * Exactly 0 for both coordinates means no point has been chosen, and returnSelectedLocation
     * refuses to send it.
     */
    private double latitude = 0D;
    private double longitude = 0D;

    private void showConfirmDialog()
    {
        // Display the confirmation dialog

        AlertDialog.Builder dlg = new AlertDialog.Builder(this);
        dlg.setTitle(getString(R.string.apiary_map_title));
        dlg.setIcon(R.drawable.ic_location);
        dlg.setMessage(getString(R.string.action_location));

        dlg.setPositiveButton(getString(R.string.dialog_ok), (DialogInterface.OnClickListener)
                (dialog, which) -> { onConfirmLocation(dialog, which); });

        dlg.setNegativeButton(getString(R.string.dialog_cancel), (DialogInterface.OnClickListener)
                (dialog, which) -> { dialog.dismiss(); });

        dlg.create().show();
    }

    /**
     * Enables the My Location layer if the fine location permission has been granted.
     */
    private void enableMyLocation() {

        // Requested under code 1, and onRequestPermissionsResult ignores every other code.
        if (ContextCompat.checkSelfPermission( this, Manifest.permission.ACCESS_FINE_LOCATION) !=
                                                                             PackageManager.PERMISSION_GRANTED) {
            // Permission to access the location is missing.
            PermissionUtils.requestPermission(this, 1,
                    Manifest.permission.ACCESS_FINE_LOCATION, true);
        } else if (googleMap != null) {
            // Access to the location has been granted to the app.
            googleMap.setMyLocationEnabled(true);
        }
    }

    private void onConfirmLocation(DialogInterface dialog, int which) {
        dialog.dismiss();
        returnSelectedLocation();
    }

    private void returnSelectedLocation()
    {
        // A point at exactly (0, 0) cannot be returned, so the screen stays open and shows a
        // message.
        if (latitude == 0 && longitude == 0) {
            Toast toast = Toast.makeText(this,
                    getString(R.string.action_no_location), Toast.LENGTH_LONG);
            toast.show();
        }
        else {

            Intent returnLocationIntent = new Intent();
            // Sent as text, e.g. 45.5 becomes "45.5", because the form puts the values straight
            // into text fields.
            returnLocationIntent.putExtra("Latitude", "" + latitude);
            returnLocationIntent.putExtra("Longitude", "" + longitude);
            // RESULT_CANCELED is the code PastoralTripActivity checks for.
            setResult(RESULT_CANCELED, returnLocationIntent);

            finish();
        }
    }

    /**
     * Removes every marker first, so the map holds at most one. It then copies the point into the
     * fields that returnSelectedLocation sends back.
     */
    private void placeMarker(LatLng latLng) {

        // first, remove existing markers
        googleMap.clear();

        googleMap.addMarker( new MarkerOptions()
                .title(placeName)
                .position(latLng));

        latitude = latLng.latitude;
        longitude = latLng.longitude;
    }

    private void openInMapsApp() {
        // Builds a geo URI with a query. For example, 45.5, 25.1 and the name "Hill" give
        // "geo:0,0?q=45.5,25.1(Hill)". The label is added only when the name is non-empty.
        String googleMapUrl = "geo:0,0?q="+latitude+","+longitude;

        if(!TextUtils.isEmpty(placeName))
        {
            googleMapUrl = googleMapUrl + "("+placeName+")";
        }

        Uri gmmIntentUri = Uri.parse(googleMapUrl);

        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        // Limited to one package. If no activity resolves, nothing opens and no message is shown.
        mapIntent.setPackage("com.google.android.apps.maps");
        if (mapIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(mapIntent);
        }
    }

    private void showMapTypeDialog() {
        try {
            MapTypeDialogFragment mapTypeDialog = new MapTypeDialogFragment();
            mapTypeDialog.show(getSupportFragmentManager(), "MapTypeDialogFragment");
        } catch (Exception e) {
            Log.e("PastoralTripMapActivity", e.toString());
        }
    }

    private void showPermissionRationale() {
        PermissionUtils.DeniedDialogFragment.newInstance(true).show(getSupportFragmentManager(), "dialog");
    }

    private void showTipDialog()
    {
        String tipMsg;
        AlertDialog.Builder dlg = new AlertDialog.Builder(this);
        dlg.setTitle(R.string.apiary_map_title);
        dlg.setIcon(R.drawable.ic_info);
        View tipView = getLayoutInflater().inflate(R.layout.dialog_tip, null);
        TextView tipTextView = (TextView) tipView.findViewById(R.id.tip_textView);
        tipMsg = getText(R.string.pastoral_trip_map_tip).toString();

        if (mode.equals("edit")) {
            tipMsg += "\n\n" + getText(R.string.pastoral_trip_map_select_tip).toString();
        }

        tipTextView.setText(tipMsg);
        dlg.setView(tipView);

        dlg.setPositiveButton(R.string.button_ok, (DialogInterface.OnClickListener)
                (dialog, which) -> { dialog.dismiss(); });

        dlg.create().show();
    }

    /**
     * Displays a dialog with error message explaining that the location permission is missing.
     */
    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();

        // The denial is recorded in onRequestPermissionsResult and shown here. The flag is then
        // cleared so the dialog appears once per denial.
        if (permissionDenied) {
            // Permission was not granted, display an error dialog.
            showPermissionRationale();
            permissionDenied = false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pastoral_trip_map);
        androidx.appcompat.widget.Toolbar toolbar = (androidx.appcompat.widget.Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        mode = intent.getStringExtra("mode");

        // retrieve location parameters

        placeName = intent.getStringExtra("name");

        // A missing or non-numeric extra throws and leaves that coordinate at 0, which counts as
        // no point.
        try {
            String latitudeVal = intent.getStringExtra("lat");
            String longitudeVal = intent.getStringExtra("lon");
            latitude = Double.parseDouble(latitudeVal);
            longitude = Double.parseDouble(longitudeVal);
        }
        catch(Exception e){
            Log.e("PastoralTripMapActivity", e.toString());
        }

        // Saved values override the extras, so a point picked before recreation is kept.
        if ( savedInstanceState != null) {
            placeName = savedInstanceState.getString("pastoral_trip_map_name_saved");
            latitude = savedInstanceState.getDouble("pastoral_trip_map_lat_saved");
            longitude = savedInstanceState.getDouble("pastoral_trip_map_lon_saved");
        }

        SupportMapFragment mapFragment =
                (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);

        if ( savedInstanceState == null )
            mapFragment.setRetainInstance(true);

        // Get notified when the map is ready to be used.
        mapFragment.getMapAsync(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.pastoral_trip_map, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();

        if (id == R.id.action_tip) {
            showTipDialog();
            return true;
        }
        if (id == R.id.action_maps) {
            // show the map location in Google Maps app
            openInMapsApp();
            return true;
        }
        if (id == R.id.action_type) {
            // show map type  dialog
            // Create an instance of the dialog fragment and show it
            showMapTypeDialog();
            return true;
        }
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Callback for the result from requesting permissions.
     *
     * @param requestCode  The request code passed with the request.
     * @param permissions  The requested permissions.
     * @param grantResults The grant results for the corresponding permissions.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        if (requestCode != 1) {
            return;
        }

        // enableMyLocation checks the permission again and touches the map only once it exists.
        if (PermissionUtils.isPermissionGranted(permissions, grantResults,
                Manifest.permission.ACCESS_FINE_LOCATION)) {
            // Enable the my location layer if the permission has been granted.
            enableMyLocation();
        } else {
            // Permission was denied. Display an error message
            // Display the missing permission error dialog when the fragments resume.
            permissionDenied = true;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Always call the superclass so it can save the view hierarchy state
        outState.putString("pastoral_trip_map_name_saved", placeName);
        outState.putDouble("pastoral_trip_map_lat_saved", latitude);
        outState.putDouble("pastoral_trip_map_lon_saved", longitude);

        super.onSaveInstanceState(outState);
    }

    /*
     * Called when the map is ready to be used.
     */
    @Override
    public void onMapReady(GoogleMap gMap) {
        googleMap = gMap;

        googleMap.getUiSettings().setZoomControlsEnabled(true);

        googleMap.setOnMyLocationButtonClickListener(this);
        googleMap.setOnMyLocationClickListener(this);
        googleMap.setOnMapClickListener(this);

        enableMyLocation();

        // Both values must be non-zero, so a point with either coordinate exactly 0 opens with no
        // marker.
        if ( latitude != 0 && longitude != 0) {
            // place marker at the place location
            LatLng latLng = new LatLng(latitude, longitude);
            googleMap.addMarker( new MarkerOptions()
                    .title(placeName)
                    .position(latLng));

            googleMap.addCircle(new CircleOptions()
                    .center(new LatLng(latitude, longitude)).radius(3000).strokeColor(Color.GRAY));

            // animate camera to the marker location
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 12), 2000, null);
        }
    }

    /**
     * Called when the My Location button is clicked.
     * Returning {@code false} lets the default behaviour proceed.
     *
     * @return {@code true} if the listener has consumed the event.
     */
    @Override
    public boolean onMyLocationButtonClick() {
        return false;
    }

    /**
     * Called when the user's location on the map is clicked.
     */
    @Override
    public void onMyLocationClick(Location location) {

        // Unlike a map tap, this moves the marker without asking for confirmation.
        if(!mode.equals("view")) {
            // place map marker at the location
            placeMarker(new LatLng(location.getLatitude(), location.getLongitude()));
        }
    }

    /**
     * Called when the map is clicked.
     */
    @Override
    public void onMapClick(LatLng latLng) {

        // Cancelling the dialog still keeps the marker and the stored coordinates; only OK sends
        // them back.
        if(!mode.equals("view")) {
            // place map marker at clicked point
            placeMarker(latLng);
            // display the confirmation dialog
            showConfirmDialog();
        }
    }

    @Override
    public void onMapTypeSet(String mapType) {
        if (googleMap != null) {

            // Any value other than "satellite" or "terrain" takes the same branch as "map".
            switch (mapType) {
                case "satellite":
                    googleMap.setMapType(2);
                    break;
                case "terrain":
                    googleMap.setMapType(3);
                    break;
                case "map":
                default:
                    googleMap.setMapType(1);
                    break;
            }
        }
    }
}
