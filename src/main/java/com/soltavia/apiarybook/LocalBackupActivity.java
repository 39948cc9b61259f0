/*
 * Writes a backup of the app's data to external storage when asked, once the write-storage
 * permission is held. A button tap checks the permission: if it is granted, the backup runs at
 * once; otherwise it is requested, after an explanation dialog when the platform says one is due.
 * The permission callback either runs the backup or, when no further prompt can be shown and no
 * explanation was just given, offers a dialog that opens the app's settings page. The time of the
 * last successful backup is stored in preferences and shown on screen, and it is updated after
 * each successful run.
 */
package com.soltavia.apiarybook;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.soltavia.apiarybook.backup.LocalBackupManager;
import com.soltavia.apiarybook.util.AppPreferences;
import com.google.android.material.snackbar.Snackbar;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LocalBackupActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    private CoordinatorLayout coordinatorLayout;
    private TextView lastBackupView;
    private Button requestButton;

    /**
     * Set in requestStoragePermission and read in onRequestPermissionsResult. When the explanation
     * was already shown in this attempt, a final denial does not open the settings dialog on top
     * of it.
     */
    private boolean rationaleShown = false;

    private AppPreferences settings = null;

    /**
     * Any exception is only logged, so in that case no snackbar is shown and the last-backup text
     * stays as it was.
     */
    private void runBackup(){
        try{
            LocalBackupManager lbm = new LocalBackupManager(this);
            // Success is reported as a boolean. Only true updates the stored timestamp and the
            // text on screen.
            boolean result = lbm.backupToExternal();
            Snackbar snackbar;
            if (result){
                // Stored in epoch milliseconds. onCreate reads the value back and treats 0 as
                // never backed up.
                long dateTimeLong = System.currentTimeMillis();
                settings.setLocalLastBackup(dateTimeLong);
                // The month abbreviation and digits follow the device's default locale.
                String dateTimeStr = new SimpleDateFormat("dd-MMM-yyyy HH:mm", Locale.getDefault()).format(new Date(dateTimeLong));
                lastBackupView.setText(String.format(getString(R.string.backup_cloud_last), dateTimeStr));
                snackbar = Snackbar.make(coordinatorLayout, R.string.backuprestore_backuped, Snackbar.LENGTH_LONG);
            }else{
                snackbar = Snackbar.make(coordinatorLayout, R.string.backuprestore_backup_error, Snackbar.LENGTH_LONG);
            }
            snackbar.show();
        } catch (Exception e){
            Log.e("LocalBackupActivity", e.toString());
        }
    }

    private void onBackupClicked(View view) {
        startBackupIfPermitted();
    }

    /**
     * Entry point for the backup button. The backup runs here only when the permission is already
     * held; otherwise it runs from onRequestPermissionsResult.
     */
    private void startBackupIfPermitted() {

        // Check if the Storage permission has been granted
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Permission is missing and must be requested.
            requestStoragePermission();
        } else {
            // Permission is already available, create the backup
            Log.i("LocalBackupActivity",
                    "STORAGE permission has already been granted. Creating local backup.");
            runBackup();
        }
    }

    private void requestStoragePermission() {

        // Reset rationale display flag for new display request
        rationaleShown = false;
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Provide an additional rationale to the user. This would happen if the user denied the
            // request previously, but didn't check the "Don't ask again" checkbox.
            Log.i("LocalBackupActivity", "Displaying storage permission rationale to " +
                    "provide additional context.");

            // Marks that the explanation comes before this request.
            rationaleShown = true;

            showPermissionRationale(getString(R.string.permission_backup_rationale), this,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Request code 122 must match the check in onRequestPermissionsResult,
                            // or the result falls through to the superclass and no backup runs.
                            ActivityCompat.requestPermissions(LocalBackupActivity.this, new String[]
                                            {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    122);
                            dialog.dismiss();
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancelling ends the flow without any permission request.
                            dialog.dismiss();
                        }
                    });
        } else {
            // Storage permission has not been granted yet. Request it directly.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    122);
        }

    }

    /**
     * Shared by the first explanation and the settings prompt. The title, icon and button labels
     * are fixed, and only the message and the two button actions differ.
     */
    private static void showPermissionRationale(String message, Activity activity, DialogInterface.OnClickListener continue_listener, DialogInterface.OnClickListener cancel_listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.title_activity_local_backup);
        builder.setIcon(R.drawable.ic_backup);
        builder.setMessage(message);
        builder.setPositiveButton(activity.getString(R.string.dialog_ok),continue_listener);
        builder.setNegativeButton(activity.getString(R.string.dialog_cancel), cancel_listener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_backup);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The up button shows a close icon but still finishes the activity through
        // android.R.id.home.
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_navigation_close);

        settings = new AppPreferences(this);

        coordinatorLayout = findViewById(R.id.local_backup_coordinator);
        lastBackupView = findViewById(R.id.local_backup_last);
        long dateTimeLong = settings.getLocalLastBackup();
        // Zero is the stored value before any backup has been recorded, so the not-available text
        // is shown instead of a date.
        if (dateTimeLong == 0){
            lastBackupView.setText(String.format(getString(R.string.backup_cloud_last), getString(R.string.info_na)));
        }else{
            String dateTimeStr = new SimpleDateFormat("dd-MMM-yyyy HH:mm", Locale.getDefault()).format(new Date(dateTimeLong));
            lastBackupView.setText(String.format(getString(R.string.backup_cloud_last), dateTimeStr));
        }

        requestButton = findViewById(R.id.local_backup_request);
        // Every tap goes through the permission check again, since the permission can be revoked
        // between taps.
        requestButton.setOnClickListener( view -> onBackupClicked(view));

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home){
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {

        // Only the backup's request code is handled here; other codes go to the superclass.
        if (requestCode == 122) {
            Log.i("LocalBackupActivity",
                    "Received response for Storage permission request.");

            // Check if the only required permission has been granted
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Storage permission has been granted, create the backup
                Log.i("LocalBackupActivity",
                        "STORAGE permission has now been granted. Creating backup.");
                // Confirms the grant, then creates the backup without a second tap.
                Snackbar.make(coordinatorLayout, R.string.permission_backup_granted, Snackbar.LENGTH_SHORT).show();
                runBackup();
            } else {
                Log.i("LocalBackupActivity", "STORAGE permission was NOT granted.");
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                    // Storage permission has been denied, but the "Don't ask again" has not been checked. This means, that
                    // the app may still show a permission request again.
                    // This results in a short notice displayed instead of requesting the permission on every run.
                    Snackbar.make(coordinatorLayout, R.string.permissions_not_granted, Snackbar.LENGTH_SHORT).show();
                } else {
                    // If Rationale was shown and the permission was not granted, it cannot be requested anymore and
                    // the "App info > Permissions" screen needs to be displayed (if it was not opened from within this rationale)
                    if (!rationaleShown){

                        // Display a longer dialog informing the user the request cannot be made and the
                        // App info screen needs to be shown.
                        showPermissionRationale(getString(R.string.permission_backup_rationale) + "\n\n"
                                        + String.format(getString(R.string.permission_settings), getString(R.string.permission_storage)),
                                this,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Display app settings
                                        Intent intent = new Intent(
                                                android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        // The "package:" URI selects this app's details page in
                                        // the system settings.
                                        intent.setData(Uri.parse("package:" + getPackageName()));
                                        startActivity(intent);
                                        dialog.dismiss();
                                    }
                                },
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                    }
                }
            }

        } else {
            // Passes results for other request codes on unchanged.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

}
