/*
 * Shows when the cloud data was last synced and lets the user start a sync, which is handed to
 * CloudSyncService as a foreground service. The screen does not poll. onResume sets the progress
 * state from the stored in-sync flag and registers a local receiver for "CLOUD_SYNC" broadcasts.
 * In each broadcast the "action" extra picks a UI step and the "status" extra carries text. The
 * receiver is removed in onPause, so broadcasts sent while the screen is hidden are missed; the
 * in-sync flag read on the next resume brings the view back in step.
 */
package com.soltavia.apiarybook;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.soltavia.apiarybook.dialog.SubscriptionTipDialog;
import com.soltavia.apiarybook.sync.CloudSyncService;
import com.soltavia.apiarybook.util.AppPreferences;
import com.soltavia.apiarybook.util.NetworkUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CloudSyncActivity extends AppCompatActivity {

    private TextView lastSyncText;
    private TextView statusText;
    private ProgressBar progressBar;
    private Button requestButton;

    /**
     * Turns a stored millisecond timestamp into text of day, abbreviated month, four-digit year
     * and 24-hour time, using the device's locale.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy HH:mm", Locale.getDefault());

    /**
     * Assigned in onCreate; onResume and requestSync read it, so they depend on onCreate having
     * run first.
     */
    private AppPreferences syncPrefs = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cloud_sync);

        Toolbar toolbar = findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_navigation_close);

        syncPrefs = new AppPreferences(this);

        lastSyncText = findViewById(R.id.cloud_sync_last);

        statusText = findViewById(R.id.cloud_sync_up);
        progressBar = findViewById(R.id.cloud_sync_progress);

        // A stored value of 0 means no sync has been recorded, so the not-available string takes
        // the place of a date. Any other value is read as epoch milliseconds.
        long lastSync = syncPrefs.getCloudLastSync();
        if (lastSync == 0) {
            String lastSyncTextValue = String.format(getString(R.string.cloud_sync_last), getString(R.string.info_na));
            lastSyncText.setText(lastSyncTextValue);
        } else {
            String lastSyncDate = dateFormat.format(new Date(lastSync));
            String lastSyncTextValue = String.format(getString(R.string.cloud_sync_last), lastSyncDate);
            lastSyncText.setText(lastSyncTextValue);
        }

        requestButton = findViewById(R.id.cloud_sync_request);
        requestButton.setOnClickListener((view) -> onRequestClicked(view));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Paired with the registration in onResume; this keeps broadcasts from reaching this
        // screen's views while it is not in the foreground.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(syncReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The service may have started or finished while this screen was paused, so the progress
        // state is rebuilt from the stored flag before any new broadcast arrives.
        if (syncPrefs.getCloudInSync()) {
            showProgress();
        } else {
            hideProgress();
        }

        IntentFilter intentFilter = new IntentFilter("CLOUD_SYNC");
        LocalBroadcastManager.getInstance(this).registerReceiver(syncReceiver, intentFilter);
    }

    /**
     * Reverse of showProgress: the request button is enabled again and the status line and spinner
     * are hidden but still take their space.
     */
    private void hideProgress() {
        requestButton.setEnabled(true);

        statusText.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
    }

    private void onRequestClicked(View view) {
        requestSync();
    }

    /**
     * Picks one of three outcomes. With no stored email the user is sent to the account screen;
     * with a network the sync service starts; otherwise a connection error toast is shown. Any
     * exception raised along the way is only logged, and the tap does nothing else.
     */
    private void requestSync() {

        try {
            if (syncPrefs.getUserEmail().isEmpty()) {
                Intent accountIntent = new Intent(this, AccountActivity.class);
                startActivity(accountIntent);

            } else if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                startSyncService();

            } else {
                Toast.makeText(this, R.string.connection_error, Toast.LENGTH_LONG).show();
            }

        } catch (Exception e) {
            Log.e("CloudSyncActivity", e.toString());
        }
    }

    /**
     * Disabling the button while the spinner is visible keeps the user from starting a second sync
     * while one is running.
     */
    private void showProgress() {
        requestButton.setEnabled(false);

        statusText.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
    }

    private void showStatus(String statusValue) {
        statusText.setText(statusValue);
    }

    /**
     * The broadcast carries no time, so this re-reads the stored timestamp; the label shows a new
     * sync only once that value has been written.
     */
    private void showLastSync() {
        long lastSync = syncPrefs.getCloudLastSync();
        String lastSyncDate = dateFormat.format(new Date(lastSync));
        String lastSyncTextValue = String.format(getString(R.string.cloud_sync_last), lastSyncDate);
        lastSyncText.setText(lastSyncTextValue);
    }

    //---------------------------------------------------------------------------------------------
    // Dialog
    //---------------------------------------------------------------------------------------------

    private void showSubscribeInfo() {
        try {
            SubscriptionTipDialog subscriptionDialog = new SubscriptionTipDialog();
            subscriptionDialog.show(getSupportFragmentManager(), "SubscriptionDialogFragment");

        } catch (Exception e) {
            Log.e("CloudSyncActivity", e.toString());
        }
    }

    //---------------------------------------------------------------------------------------------
    // Task
    //---------------------------------------------------------------------------------------------

    private void openScreen(Class screen) {
        Intent screenIntent = new Intent(this, screen);
        startActivity(screenIntent);
    }

    private void startSyncService() {
        Intent downloadIntent = new Intent(this, CloudSyncService.class);
        // On API 26 and above this is startForegroundService, and the started service must then
        // call startForeground promptly. On older versions ContextCompat falls back to a plain
        // startService.
        ContextCompat.startForegroundService(this, downloadIntent);
    }

    //---------------------------------------------------------------------------------------------
    // Broadcast Receiver
    //---------------------------------------------------------------------------------------------

    private BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both extras are plain strings. "status" is used only by the showStatus action, and
            // an action not listed below is ignored.
            String method = intent.getStringExtra("action");
            String reason = intent.getStringExtra("status");

            switch (method) {
                case "showStatus":
                    showStatus(reason);
                    break;
                case "showProgress":
                    showProgress();
                    break;
                case "hideProgress":
                    hideProgress();
                    break;
                case "showAccount":
                    openScreen(AccountActivity.class);
                    // falls through: the login screen is opened as well
                case "showLogin":
                    openScreen(LoginActivity.class);
                    break;
                case "showSubscribeInfo":
                    showSubscribeInfo();
                    break;
                case "showLastSync":
                    showLastSync();
                    break;
            }
        }
    };
}
