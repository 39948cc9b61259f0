/*
 * Shows a place on a map and, unless started in "view" mode, lets the user pick a point and send
 * its coordinates back. onCreate reads the mode, name and coordinates from the launching intent,
 * lets saved state override the name and coordinates, then asks the map fragment for the map.
 * onMapReady wires the listeners, turns on or requests the location layer, and marks the starting
 * point. Map taps and location-dot taps both go through setSelectedLocation, which updates the
 * shared latitude and longitude fields; a map tap also opens a confirmation dialog that ends the
 * activity with those values. Location permission uses request code 1, and a denial is shown once
 * the fragments resume.
 */
package com.soltavia.apiarybook;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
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

import androidx.appcompat.app.ActionBar;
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
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class ReportMapActivity extends AppCompatActivity implements
        OnMapReadyCallback,
        GoogleMap.OnMapClickListener,
        GoogleMap.OnMyLocationButtonClickListener,
        GoogleMap.OnMyLocationClickListener,
        ActivityCompat.OnRequestPermissionsResultCallback,
        MapTypeDialogFragment.OnMapTypeSetListener {

    /**
     * Comes from the "mode" extra. Any value other than "view" enables picking, and "edit" also
     * adds a selection hint to the tip dialog.
     */
    private String mode;
    private String placeName;
    /**
     * The current selection. Zero is treated as unset: onMapReady needs both values nonzero to
     * draw a marker, and returnSelectedLocation refuses only when both are zero.
     */
    private double latitude;
    private double longitude;
    /**
     * Null until onMapReady runs, which is why enableMyLocation and onMapTypeSet check it first.
     */
    private GoogleMap map;
    /**
     * Raised by a denied permission result and cleared after the denial dialog is shown from
     * onResumeFragments.
     */
    private boolean pendingPermissionDialog = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_map);

        // The extra replaces mode unconditionally, but the coordinates are replaced only as far as
        // parsing succeeds. For example, lat "48.2" with no lon extra sets latitude to 48.2, then
        // parseDouble(null) throws, so longitude stays 0.
        mode = "view";
        latitude = 0;
        longitude = 0;

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        mode = intent.getStringExtra("mode");
        placeName = intent.getStringExtra("name");
        try {
            latitude = Double.parseDouble(intent.getStringExtra("lat"));
            longitude = Double.parseDouble(intent.getStringExtra("lon"));
        } catch (Exception e) {
            Log.e("ReportMapActivity", e.toString());
        }

        // Restore saved state
        if (savedInstanceState != null) {
            placeName = savedInstanceState.getString("report_map_name_saved");
            latitude = savedInstanceState.getDouble("report_map_lat_saved");
            longitude = savedInstanceState.getDouble("report_map_lon_saved");
        }

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        if (savedInstanceState == null) {
            // Set only on first creation. A recreated activity finds the same retained fragment,
            // so the map is not rebuilt.
            mapFragment.setRetainInstance(true);
        }
        // onMapReady runs later, once the map is available.
        mapFragment.getMapAsync(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.report_map, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_tip) {
            showTipDialog();
            return true;
        } else if (id == R.id.action_maps) {
            openInMaps();
            return true;
        } else if (id == R.id.action_type) {
            showMapTypeDialog();
            return true;
        } else if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only code 1 is handled, the same code enableMyLocation passes to
        // PermissionUtils.requestPermission.
        if (requestCode != 1) {
            return;
        }

        if (PermissionUtils.isPermissionGranted(permissions, grantResults,
                android.Manifest.permission.ACCESS_FINE_LOCATION)) {
            enableMyLocation();
        } else {
            // Display the missing permission error dialog when the fragments resume.
            pendingPermissionDialog = true;
        }
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        if (pendingPermissionDialog) {
            showPermissionDialog();
            pendingPermissionDialog = false;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys must match the ones onCreate reads back.
        outState.putString("report_map_name_saved", placeName);
        outState.putDouble("report_map_lat_saved", latitude);
        outState.putDouble("report_map_lon_saved", longitude);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onMapReady(GoogleMap map) {
        this.map = map;
        this.map.getUiSettings().setZoomControlsEnabled(true);
        this.map.setOnMyLocationButtonClickListener(this);
        this.map.setOnMyLocationClickListener(this);
        this.map.setOnMapClickListener(this);

        // On first use this can only request the permission; a granted result calls
        // enableMyLocation again, and by then map is set.
        enableMyLocation();

        // Zooms to level 12 with a 2000 ms animation.
        if (latitude != 0 && longitude != 0) {
            LatLng placeLatLng = new LatLng(latitude, longitude);
            map.addMarker(new MarkerOptions().position(placeLatLng).title(placeName));
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(placeLatLng, 12), 2000, null);
        }
    }

    /**
     * Enables the My Location layer if the fine location permission has been granted.
     */
    private void enableMyLocation() {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            PermissionUtils.requestPermission(this, 1,
                    android.Manifest.permission.ACCESS_FINE_LOCATION, true);
        } else if (map != null) {
            map.setMyLocationEnabled(true);
        }
    }

    @Override
    public boolean onMyLocationButtonClick() {
        // Returning false leaves the event unconsumed, so the map still performs its default move
        // to the user's location.
        return false;
    }

    @Override
    public void onMyLocationClick(Location location) {
        // Tapping the location dot only moves the marker and the coordinates. It opens no
        // confirmation, so this alone returns nothing.
        if (mode.equals("view")) {
            return;
        }

        LatLng point = new LatLng(location.getLatitude(), location.getLongitude());
        setSelectedLocation(point);
    }

    @Override
    public void onMapClick(LatLng point) {
        if (mode.equals("view")) {
            return;
        }

        setSelectedLocation(point);
        showLocationConfirmDialog();
    }

    private void setSelectedLocation(LatLng point) {
        // Clearing removes every marker, including the starting one, so only the new point stays.
        // The place name is reused as its title.
        map.clear();
        map.addMarker(new MarkerOptions().position(point).title(placeName));
        latitude = point.latitude;
        longitude = point.longitude;
    }

    private void showLocationConfirmDialog() {

        // Confirming returns the selection. Cancelling only dismisses, and the marker and
        // coordinates stay as chosen.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(getString(R.string.report_map_title))
                .setIcon(R.drawable.ic_location)
                .setMessage(getString(R.string.action_location))
                .setPositiveButton(getString(R.string.dialog_ok), (dialogInterface, i) -> onLocationConfirmed(dialogInterface, i))
                .setNegativeButton(getString(R.string.dialog_cancel), (dialogInterface, i) -> dialogInterface.dismiss());

        Dialog dialog = dialogBuilder.create();
        dialog.show();
    }

    private void onLocationConfirmed(DialogInterface dialog, int id) {
        dialog.dismiss();
        returnSelectedLocation();
    }

    private void returnSelectedLocation() {

        // Check for no locations
        if ((latitude == 0) && (longitude == 0)) {
            Toast.makeText(this, getString(R.string.action_no_location), Toast.LENGTH_LONG).show();
            return;
        }

        Intent returnIntent = new Intent();
        // The coordinates are sent as strings by concatenation, for example 48.2 becomes "48.2",
        // under the keys "Latitude" and "Longitude".
        returnIntent.putExtra("Latitude", "" + latitude);
        returnIntent.putExtra("Longitude", "" + longitude);
        setResult(RESULT_CANCELED, returnIntent);
        finish();
    }

    private void openInMaps() {
        // The query carries the coordinates, plus the name in parentheses when present, for
        // example geo:0,0?q=48.2,16.3(Home).
        String uri = "geo:0,0?q=" + latitude + "," + longitude;
        if (!TextUtils.isEmpty(placeName)) {
            uri = uri + "(" + placeName + ")";
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // With the package fixed, resolveActivity returns null if that app is not installed, and
        // then nothing is started.
        intent.setPackage("com.google.android.apps.maps");

        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    private void showMapTypeDialog() {
        // Any exception while showing the dialog is only logged.
        try {
            MapTypeDialogFragment dialogFragment = new MapTypeDialogFragment();
            dialogFragment.show(getSupportFragmentManager(), "MapTypeDialogFragment");
        } catch (Exception e) {
            Log.e("ReportMapActivity", e.toString());
        }
    }

    @Override
    public void onMapTypeSet(String mapType) {

        if (map == null) {
            return;
        }

        // Any string other than "satellite" or "terrain", including "map", selects the normal map
        // type.
        switch (mapType) {
            case "satellite":
                map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                break;
            case "terrain":
                map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                break;
            case "map":
            default:
                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                break;
        }
    }

    /**
     * Displays a dialog with information on how the required permissions were missing.
     */
    private void showPermissionDialog() {
        PermissionUtils.DeniedDialogFragment.newInstance(true).show(getSupportFragmentManager(), "dialog");
    }

    private void showTipDialog() {

        // Build dialog
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(R.string.apiary_map_title).setIcon(R.drawable.ic_info);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_tip, null);

        // Add text
        String tipText = getText(R.string.report_map_tip).toString();
        // Only "edit" adds the selection hint. Other non-view modes still allow picking but show
        // only the base tip.
        if (mode.equals("edit")) {
            tipText += "\n\n" + getText(R.string.report_map_select_tip).toString();
        }
        TextView textView = (TextView) dialogView.findViewById(R.id.tip_textView);
        textView.setText(tipText);

        dialogBuilder.setView(dialogView);
        dialogBuilder.setPositiveButton(R.string.button_ok, (dialogInterface, i) -> dialogInterface.dismiss());

        Dialog dialog = dialogBuilder.create();
        dialog.show();
    }
}
