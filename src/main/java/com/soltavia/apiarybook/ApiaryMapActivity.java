package com.soltavia.apiarybook;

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
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Shows an apiary on the map. In "view" mode the point only is shown; in "edit" mode a tap on the
 * map or on the own-location dot picks a new point, which goes back to the caller as the string
 * extras "Latitude" and "Longitude".
 */
public class ApiaryMapActivity extends AppCompatActivity implements
        OnMapReadyCallback,
        GoogleMap.OnMapClickListener,
        GoogleMap.OnMyLocationButtonClickListener,
        GoogleMap.OnMyLocationClickListener,
        ActivityCompat.OnRequestPermissionsResultCallback,
        MapTypeDialogFragment.OnMapTypeSetListener {

    private String mode = "view";
    private String placeName;
    /**
     * Both 0 means no point: nothing is drawn and nothing can be returned.
     */
    private double latitude = 0;
    private double longitude = 0;
    private GoogleMap map;
    private boolean pendingPermissionDialog = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apiary_map);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        if (intent.getStringExtra("mode") != null) {
            mode = intent.getStringExtra("mode");
        }
        placeName = intent.getStringExtra("name");
        // Callers pass the coordinates as typed, so empty or unparsable text leaves no point.
        try {
            latitude = Double.parseDouble(intent.getStringExtra("lat"));
            longitude = Double.parseDouble(intent.getStringExtra("lon"));
        } catch (Exception e) {
            latitude = 0;
            longitude = 0;
            Log.d("ApiaryMapActivity", e.toString());
        }

        // A point picked before a configuration change wins over the intent.
        if (savedInstanceState != null) {
            latitude = savedInstanceState.getDouble("apiary_map_lat_saved");
            longitude = savedInstanceState.getDouble("apiary_map_lon_saved");
        }

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.apiary_map, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_maps) {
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
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 1 is the request code of enableMyLocation.
        if (requestCode != 1) {
            return;
        }

        if (PermissionUtils.isPermissionGranted(permissions, grantResults,
                android.Manifest.permission.ACCESS_FINE_LOCATION)) {
            enableMyLocation();
        } else {
            // A dialog shown from here could be committed after the state was saved, so it waits
            // for onResumeFragments.
            pendingPermissionDialog = true;
        }
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        if (pendingPermissionDialog) {
            PermissionUtils.DeniedDialogFragment.newInstance(false).show(getSupportFragmentManager(), "dialog");
            pendingPermissionDialog = false;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putDouble("apiary_map_lat_saved", latitude);
        outState.putDouble("apiary_map_lon_saved", longitude);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        map.getUiSettings().setZoomControlsEnabled(true);
        map.setOnMapClickListener(this);
        map.setOnMyLocationButtonClickListener(this);
        map.setOnMyLocationClickListener(this);

        enableMyLocation();

        if (latitude != 0 || longitude != 0) {
            LatLng apiaryLatLng = new LatLng(latitude, longitude);
            map.addMarker(new MarkerOptions().position(apiaryLatLng).title(placeName));
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(apiaryLatLng, 12), 2000, null);
        }
    }

    /**
     * Turns on the My Location layer once the fine location permission is granted; asks for it
     * first otherwise.
     */
    private void enableMyLocation() {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            PermissionUtils.requestPermission(this, 1,
                    android.Manifest.permission.ACCESS_FINE_LOCATION, false);
        } else if (map != null) {
            map.setMyLocationEnabled(true);
        }
    }

    @Override
    public boolean onMyLocationButtonClick() {
        // false keeps the default behaviour: the camera moves to the own location.
        return false;
    }

    @Override
    public void onMyLocationClick(Location location) {
        if (mode.equals("view")) {
            return;
        }

        selectLocation(new LatLng(location.getLatitude(), location.getLongitude()));
        showLocationConfirmDialog();
    }

    @Override
    public void onMapClick(LatLng point) {
        if (mode.equals("view")) {
            return;
        }

        selectLocation(point);
        showLocationConfirmDialog();
    }

    /**
     * Keeps a single marker on the map, at the point that would be returned.
     */
    private void selectLocation(LatLng point) {
        map.clear();
        map.addMarker(new MarkerOptions().position(point).title(placeName));
        latitude = point.latitude;
        longitude = point.longitude;
    }

    private void showLocationConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.apiary_title);
        builder.setIcon(R.drawable.ic_location);
        builder.setMessage(R.string.apiary_map_confirm);
        builder.setPositiveButton(R.string.dialog_ok, (dialog, which) -> onLocationConfirmed(dialog, which));
        builder.setNegativeButton(R.string.dialog_cancel, (dialog, which) -> dialog.dismiss());
        builder.create().show();
    }

    private void onLocationConfirmed(DialogInterface dialog, int which) {
        dialog.dismiss();
        returnSelectedLocation();
    }

    private void returnSelectedLocation() {
        if (latitude == 0 && longitude == 0) {
            Toast.makeText(this, getString(R.string.apiary_map_no_location), Toast.LENGTH_LONG).show();
            return;
        }

        Intent returnIntent = new Intent();
        // Sent as text, because the apiary form puts them straight into its text fields.
        returnIntent.putExtra("Latitude", "" + latitude);
        returnIntent.putExtra("Longitude", "" + longitude);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    private void openInMaps() {
        // For example 45.5, 25.1 and "Hill" give "geo:0,0?q=45.5,25.1(Hill)".
        String uri = "geo:0,0?q=" + latitude + "," + longitude;
        if (!TextUtils.isEmpty(placeName)) {
            uri = uri + "(" + placeName + ")";
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        intent.setPackage("com.google.android.apps.maps");

        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    private void showMapTypeDialog() {
        MapTypeDialogFragment dialogFragment = new MapTypeDialogFragment();
        dialogFragment.show(getSupportFragmentManager(), "MapTypeDialogFragment");
    }

    @Override
    public void onMapTypeSet(String mapType) {
        // A type chosen before the map is ready is dropped.
        if (map == null) {
            return;
        }

        switch (mapType) {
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
