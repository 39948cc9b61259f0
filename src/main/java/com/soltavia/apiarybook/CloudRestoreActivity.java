/*
 * Restores the app's database and preferences from a cloud backup after the user confirms. The
 * restore button shows a message when SubscriptionHelper reports an active subscription and the
 * confirmation dialog otherwise. startRestore checks the login and the network, then restoreAll
 * resets the round state, shows progress and starts both downloads at once. Each download writes
 * its stream through CloudRestorer and reports the result as a local "LOCAL_DOWNLOAD" broadcast.
 * The receiver, registered only while the screen is resumed, counts successes and, at two, reports
 * success and opens the finish screen after a delay. On a 401, the token is renewed once per
 * restore, through the refresh token or a password login, and restoreAll then runs both downloads
 * again.
 */
package com.soltavia.apiarybook;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.soltavia.apiarybook.api.ApiService;
import com.soltavia.apiarybook.backup.CloudRestorer;
import com.soltavia.apiarybook.user.model.AuthToken;
import com.soltavia.apiarybook.util.AesCrypto;
import com.soltavia.apiarybook.util.AppPreferences;
import com.soltavia.apiarybook.util.SubscriptionHelper;
import com.soltavia.apiarybook.util.NetworkUtils;
import com.google.android.material.snackbar.Snackbar;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class CloudRestoreActivity extends AppCompatActivity {

    // Properties
    private AppPreferences session = null;
    /**
     * Successful file results in the current round; restoreAll sets it back to 0, and the restore
     * counts as complete when it reaches exactly 2.
     */
    private int restoredCount = 0;
    /**
     * True once a download of the current round has started renewing the access token.
     */
    private boolean renewingToken = false;
    /**
     * True once the token has been renewed for this restore, so a 401 after the renewal ends it.
     */
    private boolean tokenRenewed = false;
    // Controls
    private CoordinatorLayout rootLayout;
    private TextView upText;
    private ProgressBar progressBar;
    /**
     * Disabled while a restore round runs, so a second restore cannot be started from the button
     * at the same time.
     */
    private Button restoreButton;
    // Broadcast receiver
    private BroadcastReceiver restoreReceiver = new BroadcastReceiver() {
        // Handles one result per broadcast. A failure hides the progress and shows an error but
        // does not reset the counter, so one success and one failure leave it at 1 and the finish
        // screen does not open. Example: db true makes 1, then pref true makes 2 and triggers the
        // success path. If both fail, the error snackbar is shown twice.
        @Override
        public void onReceive(Context context, Intent intent) {
            String fileType = intent.getStringExtra("file");
            boolean restoredFile = intent.getBooleanExtra("restored", false);
            // Check if restored
            if (restoredFile) {
                // Counts any successful file; the "file" extra is read but does not affect the
                // count, so only the number of successes matters.
                restoredCount = restoredCount + 1;
            } else {
                // Hide progress
                hideProgress();
                // Display error
                Snackbar.make(rootLayout, R.string.backuprestore_restore_error, Snackbar.LENGTH_LONG).show();
            }
            // Check if all files (database and preferences) were restored
            if (restoredCount == 2) {
                // Hide progress
                hideProgress();
                // Notify restore completed
                Snackbar.make(rootLayout, R.string.backuprestore_restored, Snackbar.LENGTH_LONG).show();
                // Open finish activity
                openFinishDelayed();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Only sets up the views; a restore begins from the button, never on creation.
        super.onCreate(savedInstanceState);
        // Set content
        setContentView(R.layout.activity_cloud_restore);
        // Setup toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Setup the action bar
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        // Replaces the up arrow with a close icon; it is still handled as android.R.id.home in
        // onOptionsItemSelected.
        actionBar.setHomeAsUpIndicator(R.drawable.ic_action_navigation_close);
        // Get session instance
        session = new AppPreferences(this);
        // Get root layout
        rootLayout = findViewById(R.id.cloud_restore_coordinator);
        // Get controls
        upText = findViewById(R.id.cloud_restore_up);
        progressBar = findViewById(R.id.cloud_restore_progress);
        restoreButton = findViewById(R.id.cloud_restore_request);
        restoreButton.setOnClickListener(view -> onRestoreClicked(view));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Result broadcasts sent while the screen is paused reach no receiver, since
        // LocalBroadcastManager delivers only to registered receivers, so those results are not
        // counted.
        super.onPause();
        // Unregister broadcast receiver
        LocalBroadcastManager.getInstance(this).unregisterReceiver(restoreReceiver);
    }

    @Override
    protected void onResume() {
        // The action must stay equal to the one used in sendRestoreResult, or no result reaches
        // the receiver.
        super.onResume();
        // Get intent filter
        IntentFilter filter = new IntentFilter("LOCAL_DOWNLOAD");
        // Register broadcast receiver
        LocalBroadcastManager.getInstance(this).registerReceiver(restoreReceiver, filter);
    }

    /**
     * Downloads the database backup with the stored access token as a bearer header and streams
     * the body into CloudRestorer. Every outcome sends exactly one "db" result, except two cases:
     * starting a token renewal, and a non-2xx reply that arrives while renewingToken is true.
     */
    private void downloadDatabase() {
        // Build request
        Retrofit.Builder _builder = new Retrofit.Builder();
        _builder.baseUrl("https://web.hivesync.example/");
        _builder.addConverterFactory(GsonConverterFactory.create());
        ApiService authApi = _builder.build().create(ApiService.class);
        // Set authorization header
        String accessToken = session.getAccessToken();
        String authHeader = String.format("Bearer %1$s", accessToken);
        // Make the request
        String name = "ApiaryBook.db";
        Call<ResponseBody> call = authApi.downloadBackup(authHeader, name);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    if (response.code() == 200) {
                        try {
                            // Restore database
                            CloudRestorer restorer = new CloudRestorer(CloudRestoreActivity.this);
                            // A 200 is required. Other 2xx codes report a failure.
                            boolean restored = restorer.restoreDatabase(response.body().byteStream());
                            // Check result
                            if (restored) {
                                sendRestoreResult("db", true);
                            } else {
                                sendRestoreResult("db", false);
                            }
                        } catch (Exception _e) {
                            sendRestoreResult("db", false);
                        }
                    } else {
                        sendRestoreResult("db", false);
                    }
                } else {
                    // Unauthorized: renew the access token
                    if (response.code() == 401 && !tokenRenewed) {
                        // On a 401 the token is renewed once per restore. Renewal then calls
                        // restoreAll(), which starts both downloads again. Other error codes, and a
                        // 401 after the renewal, report a failure unless the renewal is running.
                        tokenRenewed = true;
                        // Keeps the other download quiet during the renewal. Example: both
                        // downloads get a 401; the first sets both flags and starts the renewal;
                        // the second sees tokenRenewed and renewingToken true and sends nothing;
                        // restoreAll then clears renewingToken and starts both downloads again.
                        renewingToken = true;
                        try {
                            String token = session.getRefreshToken();
                            if (TextUtils.isEmpty(token)) {
                                String email = session.getUserEmail();
                                String password = AesCrypto.decrypt(session.getUserPassword());
                                loginWithPassword(email, password);
                            } else {
                                refreshToken(token);
                            }
                        } catch (Exception _e) {
                            Log.e("CloudRestoreActivity", _e.toString());
                            // When the credentials cannot be read or decrypted, no renewal starts,
                            // so a failure result is sent and the receiver hides the progress.
                            sendRestoreResult("db", false);
                        }
                    } else if (!renewingToken) {
                        sendRestoreResult("db", false);
                    }
                }
            }

            // Called when no HTTP response arrives; it reports a "db" failure so the receiver
            // hides the progress and shows the error.
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable _t) {
                // Log
                Log.e("CloudRestoreActivity", _t.toString());
                // Notify download error
                sendRestoreResult("db", false);
            }
        });
    }

    /**
     * Does the same as downloadDatabase, with the "pref" tag and restorePreferences. It shares
     * tokenRenewed and renewingToken with it, so whichever 401 arrives first starts the only
     * renewal.
     */
    private void downloadPreferences() {
        // Build request
        Retrofit.Builder _builder = new Retrofit.Builder();
        _builder.baseUrl("https://web.hivesync.example/");
        _builder.addConverterFactory(GsonConverterFactory.create());
        ApiService authApi = _builder.build().create(ApiService.class);
        // Set authorization header
        String accessToken = session.getAccessToken();
        String authHeader = String.format("Bearer %1$s", accessToken);
        // Make the request
        String name = "com.soltavia.apiarybook_preferences.xml";
        Call<ResponseBody> call = authApi.downloadBackup(authHeader, name);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    if (response.code() == 200) {
                        try {
                            // Restore preferences
                            CloudRestorer restorer = new CloudRestorer(CloudRestoreActivity.this);
                            boolean restored = restorer.restorePreferences(response.body().byteStream());
                            // Check result
                            if (restored) {
                                sendRestoreResult("pref", true);
                            } else {
                                sendRestoreResult("pref", false);
                            }
                        } catch (Exception _e) {
                            sendRestoreResult("pref", false);
                        }
                    } else {
                        sendRestoreResult("pref", false);
                    }
                } else {
                    // Unauthorized: renew the access token
                    if (response.code() == 401 && !tokenRenewed) {
                        // Both flags are shared with downloadDatabase, so a 401 on either download
                        // blocks a second renewal in this restore.
                        tokenRenewed = true;
                        renewingToken = true;
                        try {
                            String token = session.getRefreshToken();
                            if (TextUtils.isEmpty(token)) {
                                String email = session.getUserEmail();
                                String password = AesCrypto.decrypt(session.getUserPassword());
                                loginWithPassword(email, password);
                            } else {
                                refreshToken(token);
                            }
                        } catch (Exception _e) {
                            Log.e("CloudRestoreActivity", _e.toString());
                            sendRestoreResult("pref", false);
                        }
                    } else if (!renewingToken) {
                        sendRestoreResult("pref", false);
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable _t) {
                // Log
                Log.e("CloudRestoreActivity", _t.toString());
                // Notify download error
                sendRestoreResult("pref", false);
            }
        });
    }

    /**
     * Sends one result through LocalBroadcastManager to restoreReceiver; the receiver reads the
     * "restored" extra to decide between counting and showing an error.
     */
    private void sendRestoreResult(String fileType, boolean restored) {
        // Define intent
        Intent intent = new Intent("LOCAL_DOWNLOAD");
        intent.putExtra("file", fileType);
        intent.putExtra("restored", restored);
        // Send broadcast
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Disables the button and shows the status text and progress bar until hideProgress runs on a
     * failure or on completion.
     */
    private void showProgress() {
        restoreButton.setEnabled(false);
        upText.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Starts the given screen with a plain explicit intent, without extras or flags, so this
     * screen stays on the back stack.
     */
    private void openActivity(Class cls) {
        // Open activity
        Intent intent = new Intent(CloudRestoreActivity.this, cls);
        startActivity(intent);
    }

    /**
     * Sends grant type "refresh_token"; on a 200 it stores the new tokens and calls restoreAll.
     * tokenRenewed stays true, so a 401 in the new round reports a failure instead of renewing
     * again.
     */
    private void refreshToken(String refreshToken1) {
        // Build request
        Retrofit.Builder _builder = new Retrofit.Builder();
        _builder.baseUrl("https://web.hivesync.example/");
        _builder.addConverterFactory(GsonConverterFactory.create());
        ApiService authApi = _builder.build().create(ApiService.class);
        // Make the request
        String grantType = "refresh_token";
        Call<AuthToken> call = authApi.refreshToken(grantType, refreshToken1);
        call.enqueue(new Callback<AuthToken>() {
            @Override
            public void onResponse(Call<AuthToken> call, Response<AuthToken> response) {
                if (response.isSuccessful()) {
                    if (response.code() == 200) {
                        // Read JSON
                        AuthToken token = response.body();
                        try {
                            // Get token elements
                            String accessToken = token.getAccessToken();
                            String accessTokenExpires = token.getExpires();
                            String refreshToken = token.getRefreshToken();
                            // Set token
                            session.setAccessToken(accessToken);
                            session.setAccessTokenExpires(accessTokenExpires);
                            session.setRefreshToken(refreshToken);
                            // Make the request
                            restoreAll();
                        } catch (Exception _e) {
                            Log.e("CloudRestoreActivity", _e.toString());
                        }
                    }
                } else {
                    // A 400 also opens the login screen; every non-2xx reply hides the progress
                    // and shows the restore error, with no result broadcast.
                    if (response.code() == 400) {
                        // Open login activity
                        openActivity(LoginActivity.class);
                    }
                    // Hide progress
                    hideProgress();
                    // Display error
                    Snackbar.make(rootLayout, R.string.backuprestore_restore_error, Snackbar.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<AuthToken> call, Throwable _t) {
                // Hide progress
                hideProgress();
                // Display error
                Snackbar.make(rootLayout, R.string.backuprestore_restore_error, Snackbar.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Asks for confirmation; "yes" leads through onConfirmRestore to startRestore, and "no" only
     * closes the dialog.
     */
    private void showConfirmDialog() {
        // Define builder
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.app_name));
        builder.setMessage(getString(R.string.restore_confirmation));
        builder.setPositiveButton(getString(R.string.dialog_yes), (dialog, which) -> onConfirmRestore(dialog, which));
        builder.setNegativeButton(getString(R.string.dialog_no), (dialog, which) -> dialog.dismiss());
        // Create alert dialog
        AlertDialog dialog = builder.create();
        // Show dialog
        dialog.show();
    }

    /**
     * Posts the launch 2000 ms later on the Handler of the calling thread, which is the main
     * thread when the receiver calls it. NEW_TASK together with CLEAR_TASK starts FinishActivity
     * in a fresh task, so the existing task's screens are cleared.
     */
    private void openFinishDelayed() {
        try {
            // Open finish activity delayed
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(getApplicationContext(), FinishActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }
            }, 2000);
        } catch (Exception _e) {
            Log.e("CloudRestoreActivity", _e.toString());
        }
    }

    /**
     * Enables the button again and hides the status text and progress bar.
     */
    private void hideProgress() {
        restoreButton.setEnabled(true);
        upText.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
    }

    private void onConfirmRestore(DialogInterface dialog, int which) {
        startRestore();
    }

    /**
     * The confirmation dialog, and so the restore, is offered only while SubscriptionHelper
     * reports no active subscription; otherwise only a message is shown.
     */
    private void onRestoreClicked(View v) {
        // Check subscription status
        if (SubscriptionHelper.isActive(this)) {
            // Display in use message
            Snackbar.make(rootLayout, R.string.cloud_sync_use, Snackbar.LENGTH_LONG).show();
        } else {
            // Display request confirmation
            showConfirmDialog();
        }
    }

    /**
     * Sends grant type "password" with the stored email and decrypted password; a 200 stores the
     * tokens and starts a new round through restoreAll, and any other reply is handled as in
     * refreshToken.
     */
    private void loginWithPassword(String userEmail, String userPassword) {
        // Build request
        Retrofit.Builder _builder = new Retrofit.Builder();
        _builder.baseUrl("https://web.hivesync.example/");
        _builder.addConverterFactory(GsonConverterFactory.create());
        ApiService authApi = _builder.build().create(ApiService.class);
        // Make the request
        String grantType = "password";
        Call<AuthToken> call = authApi.loginWithPassword(grantType, userEmail, userPassword);
        call.enqueue(new Callback<AuthToken>() {
            @Override
            public void onResponse(Call<AuthToken> call, Response<AuthToken> response) {
                if (response.isSuccessful()) {
                    if (response.code() == 200) {
                        // Read JSON
                        AuthToken token = response.body();
                        try {
                            // Get token elements
                            String accessToken = token.getAccessToken();
                            String accessTokenExpires = token.getExpires();
                            String refreshToken = token.getRefreshToken();
                            // Set token
                            session.setAccessToken(accessToken);
                            session.setAccessTokenExpires(accessTokenExpires);
                            session.setRefreshToken(refreshToken);
                            // Make the request
                            restoreAll();
                        } catch (Exception _e) {
                            Log.e("CloudRestoreActivity", _e.toString());
                        }
                    }
                } else {
                    if (response.code() == 400) {
                        // Open login activity
                        openActivity(LoginActivity.class);
                    }
                    // Hide progress
                    hideProgress();
                    // Display error
                    Snackbar.make(rootLayout, R.string.backuprestore_restore_error, Snackbar.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<AuthToken> call, Throwable _t) {
                // Hide progress
                hideProgress();
                // Display error
                Snackbar.make(rootLayout, R.string.backuprestore_restore_error, Snackbar.LENGTH_LONG).show();
            }
        });
    }

    /**
     * An empty stored email opens the account screen instead of restoring; with no network, only
     * the connection error is shown.
     */
    private void startRestore() {
        try {
            // Check if user is logged in
            if (session.getUserEmail().isEmpty()) {
                // Open account activity
                openActivity(AccountActivity.class);
            } else {
                // Check if there is network
                if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                    // Start restore
                    tokenRenewed = false;
                    // tokenRenewed is reset here and not in restoreAll, because restoreAll also
                    // runs after a renewal; resetting it there would allow a renewal on every 401.
                    restoreAll();
                } else {
                    // Display error
                    Snackbar.make(rootLayout, R.string.connection_error, Snackbar.LENGTH_LONG).show();
                }
            }
        } catch (Exception _e) {
            Log.e("CloudRestoreActivity", _e.toString());
        }
    }

    /**
     * Starts a round by resetting restoredCount, so earlier successes do not count, and clearing
     * renewingToken, so a 401 in the new round reports a failure. Progress is shown before both
     * downloads start at once; their results may arrive in any order.
     */
    private void restoreAll() {
        restoredCount = 0;
        renewingToken = false;
        // Show progress
        showProgress();
        // Download database
        downloadDatabase();
        // Download preferences
        downloadPreferences();
    }

}
