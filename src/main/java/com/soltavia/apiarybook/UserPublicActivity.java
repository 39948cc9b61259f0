/*
 * Lets the signed-in user choose a custom suffix for their public page address and whether the
 * page is public, and lets them open or share that address. The full address is the
 * account_public_url string with the suffix appended; onPreviewClicked opens it in WebActivity,
 * onBarcodeClicked shows it in BarcodeDialog, and validateAndSave checks it before saving. Loading
 * and saving follow one pattern: initialize or validateAndSave sets pendingAction and clears
 * tokenRenewed, loadProfile or saveProfile sends the request, and a first 401 passes through
 * refreshToken or loginWithPassword, which replay the pending request. A 409 on save is reported
 * as a taken-address error.
 */
package com.soltavia.apiarybook;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.soltavia.apiarybook.api.ApiService;
import com.soltavia.apiarybook.dialog.BarcodeDialog;
import com.soltavia.apiarybook.user.model.AuthToken;
import com.soltavia.apiarybook.user.model.ProfileState;
import com.soltavia.apiarybook.util.AesCrypto;
import com.soltavia.apiarybook.util.AppPreferences;
import com.soltavia.apiarybook.util.KeyboardUtils;
import com.soltavia.apiarybook.util.NetworkUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class UserPublicActivity extends AppCompatActivity {

    /**
     * Created in onCreate; every method that touches the stored account or tokens relies on that
     * having happened.
     */
    private AppPreferences session = null;
    /**
     * Either "get" or "save"; after new tokens are stored, the token callbacks switch on it to
     * choose loadProfile or saveProfile.
     */
    private String pendingAction;
    /**
     * Limits each user action to one renewal. Only initialize and validateAndSave clear it, so a
     * repeated 401 after the replay shows the service error.
     */
    private boolean tokenRenewed = false;

    private TextView statusView;
    private EditText customUrlInput;
    private CheckBox publicProfileCheckBox;
    private TextView titleView;
    private ImageButton previewButton;
    private ImageButton barcodeButton;
    private Button saveButton;

    /**
     * Exceptions raised while checking the account or starting the load are logged and otherwise
     * ignored.
     */
    private void initialize() {
        try {
            if (session.getUserEmail().isEmpty()) {
                // The screen stays open underneath AccountActivity and loads nothing.
                openActivity(AccountActivity.class);
            } else {
                if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                    pendingAction = "get";
                    tokenRenewed = false;
                    loadProfile();
                } else {
                    // No request is made while offline, so the field and checkbox keep their
                    // layout defaults.
                    Toast.makeText(this, R.string.connection_error, Toast.LENGTH_LONG).show();
                }
            }
        } catch (Exception e) {
            Log.e("UserPublicActivity", e.toString());
        }
    }

    private void openActivity(Class<?> cls) {
        startActivity(new Intent(this, cls));
    }

    /**
     * WebActivity receives the address as the "url" extra and a label as the "info" extra; every
     * caller here passes the account_public string as the label.
     */
    private void openWebPage(String url, String info) {
        Intent intent = new Intent(this, WebActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("info", info);
        startActivity(intent);
    }

    private void onTitleClicked(View view) {
        // Opens a fixed information page, so it needs neither the custom field nor a network
        // check.
        openWebPage("https://www.hivenotes.example/publicprofile.html", getString(R.string.account_public));
    }

    /**
     * Only emptiness is checked here, not the WEB_URL pattern used on save. A suffix "mybees"
     * opens account_public_url followed by "mybees".
     */
    private void onPreviewClicked(View view) {
        String customUrl = customUrlInput.getText().toString();
        if (TextUtils.isEmpty(customUrl)) {
            Toast.makeText(this, getString(R.string.account_custom_url_required), Toast.LENGTH_SHORT).show();
        } else {
            openWebPage(getString(R.string.account_public_url) + customUrl, getString(R.string.account_public));
        }
    }

    /**
     * The dialog receives the full address as "code" and the bare suffix as "hiveno". A failure to
     * build or show the dialog is only logged.
     */
    private void showBarcode(String code, String hiveno) {
        try {
            BarcodeDialog barcodeDialog = new BarcodeDialog();
            Bundle parameters = new Bundle();
            parameters.putString("code", code);
            parameters.putString("hiveno", hiveno);
            barcodeDialog.setArguments(parameters);
            barcodeDialog.show(getSupportFragmentManager(), "BarcodeDialogFragment");
        } catch (Exception e) {
            Log.e("UserPublicActivity", e.toString());
        }
    }

    /**
     * Passes the same full address as the preview, so the scanned code and the preview point to
     * one page.
     */
    private void onBarcodeClicked(View view) {
        String customUrl = customUrlInput.getText().toString();
        if (TextUtils.isEmpty(customUrl)) {
            Toast.makeText(this, getString(R.string.account_custom_url_required), Toast.LENGTH_SHORT).show();
        } else {
            showBarcode(getString(R.string.account_public_url) + customUrl, customUrl);
        }
    }

    private void onSaveClicked(View view) {
        validateAndSave();
    }

    /**
     * A new Retrofit client is built on each call. Only a 200 reply stores the three token values
     * and replays the request named by pendingAction. Error codes clear the loading state and show
     * the service error, and a 400 also opens the login screen.
     */
    private void refreshToken(String refreshToken) {
        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl("https://web.hivenotes.example/");
        builder.addConverterFactory(GsonConverterFactory.create());
        ApiService apiService = builder.build().create(ApiService.class);
        apiService.refreshToken("refresh_token", refreshToken).enqueue(new Callback<AuthToken>() {
            @Override
            public void onResponse(Call<AuthToken> call, Response<AuthToken> response) {
                if (response.isSuccessful()) {
                    if (response.code() == 200) {
                        AuthToken authToken = response.body();
                        try {
                            String accessToken = authToken.getAccessToken();
                            String expiresIn = authToken.getExpires();
                            String refreshToken = authToken.getRefreshToken();
                            // Storing before the replay matters because the replayed request
                            // builds its Bearer header from session.
                            session.setAccessToken(accessToken);
                            session.setAccessTokenExpires(expiresIn);
                            session.setRefreshToken(refreshToken);
                            // Repeat the request that failed with the expired token
                            switch (pendingAction) {
                                case "get":
                                    loadProfile();
                                    break;
                                case "save":
                                    saveProfile();
                                    break;
                            }
                        } catch (Exception e) {
                            Log.e("UserPublicActivity", e.toString());
                        }
                    }
                } else {
                    if (response.code() == 400) {
                        openActivity(LoginActivity.class);
                    }
                    hideLoading();
                    Toast.makeText(UserPublicActivity.this, R.string.service_error, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<AuthToken> call, Throwable t) {
                // On a transport failure the pending request is dropped, not retried.
                hideLoading();
                Toast.makeText(UserPublicActivity.this, R.string.service_error, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Called when no refresh token is stored. It signs in with the grant type "password" and the
     * stored credentials, then stores the tokens and replays exactly as refreshToken does.
     */
    private void loginWithPassword(String email, String password) {
        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl("https://web.hivenotes.example/");
        builder.addConverterFactory(GsonConverterFactory.create());
        ApiService apiService = builder.build().create(ApiService.class);
        apiService.loginWithPassword("password", email, password).enqueue(new Callback<AuthToken>() {
            @Override
            public void onResponse(Call<AuthToken> call, Response<AuthToken> response) {
                if (response.isSuccessful()) {
                    if (response.code() == 200) {
                        AuthToken authToken = response.body();
                        try {
                            String accessToken = authToken.getAccessToken();
                            String expiresIn = authToken.getExpires();
                            String refreshToken = authToken.getRefreshToken();
                            session.setAccessToken(accessToken);
                            session.setAccessTokenExpires(expiresIn);
                            session.setRefreshToken(refreshToken);
                            // Repeat the request that failed with the expired token
                            switch (pendingAction) {
                                case "get":
                                    loadProfile();
                                    break;
                                case "save":
                                    saveProfile();
                                    break;
                            }
                        } catch (Exception e) {
                            Log.e("UserPublicActivity", e.toString());
                        }
                    }
                } else {
                    if (response.code() == 400) {
                        openActivity(LoginActivity.class);
                    }
                    hideLoading();
                    Toast.makeText(UserPublicActivity.this, R.string.service_error, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<AuthToken> call, Throwable t) {
                hideLoading();
                Toast.makeText(UserPublicActivity.this, R.string.service_error, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Shows the loading state, then asks for the public-page settings with "Bearer " plus the
     * stored access token. Every exit from the callback clears the loading state, either directly
     * or through the renewal chain.
     */
    private void loadProfile() {
        showLoading();
        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl("https://web.hivenotes.example/");
        builder.addConverterFactory(GsonConverterFactory.create());
        ApiService service = builder.build().create(ApiService.class);
        service.getPublicProfile("Bearer " + session.getAccessToken()).enqueue(new Callback<ProfileState>() {
            @Override
            public void onResponse(Call<ProfileState> call, Response<ProfileState> response) {
                if (response.isSuccessful()) {
                    if (response.code() == 200) {
                        hideLoading();
                        ProfileState profile = response.body();
                        // A 200 reply without a body leaves the field and the checkbox unchanged.
                        if (profile != null) {
                            customUrlInput.setText(profile.getCustomUrl());
                            // The service sends the flag as text; Boolean.parseBoolean returns
                            // true only for "true" in any letter case, so null or any other value
                            // leaves the box unchecked.
                            publicProfileCheckBox.setChecked(Boolean.parseBoolean(profile.getPublicProfile()));
                        }
                    }
                } else {
                    // The loading state is not cleared on this path; the renewal callback or the
                    // replayed request clears it.
                    if (response.code() == 401 && !tokenRenewed) {
                        tokenRenewed = true;
                        // Token rejected: refresh it, or sign in again with the stored credentials
                        try {
                            String refreshToken = session.getRefreshToken();
                            // null and "" both count as empty here, so either one falls back to
                            // the stored email and decrypted password. Any exception while reading
                            // or decrypting is logged and shown as an error.
                            if (TextUtils.isEmpty(refreshToken)) {
                                String email = session.getUserEmail();
                                String password = AesCrypto.decrypt(session.getUserPassword());
                                loginWithPassword(email, password);
                            } else {
                                refreshToken(refreshToken);
                            }
                        } catch (Exception e) {
                            Log.e("UserPublicActivity", e.toString());
                            hideLoading();
                            Toast.makeText(UserPublicActivity.this, R.string.service_error, Toast.LENGTH_LONG).show();
                        }

                    } else {
                        // Covers error codes other than 401, and a 401 once a renewal has already
                        // been tried in this action.
                        hideLoading();
                        Toast.makeText(UserPublicActivity.this, R.string.service_error, Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<ProfileState> call, Throwable t) {
                Log.e("UserPublicActivity", t.toString());
                hideLoading();
                Toast.makeText(UserPublicActivity.this, R.string.service_error, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void showLoading() {
        // With save disabled, a second save cannot begin until the current request ends.
        saveButton.setEnabled(false);
        statusView.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        saveButton.setEnabled(true);
        statusView.setVisibility(View.INVISIBLE);
    }

    /**
     * Checks stop at the first failure, in this order: empty field, a valid web address for the
     * public page, stored email, then connectivity. Only the first two reach the toast at the end.
     * The rest return first, so messageId is assigned only where it is used.
     */
    private void validateAndSave() {
        KeyboardUtils.hideKeyboard(this);
        int messageId;
        String customUrl = customUrlInput.getText().toString();
        if (TextUtils.isEmpty(customUrl)) {
            messageId = R.string.account_custom_url_required;
        } else if (!Patterns.WEB_URL.matcher(getString(R.string.account_public_url) + customUrl).matches()) {
            messageId = R.string.account_custom_url_valid;
        } else if (session.getUserEmail().isEmpty()) {
            openActivity(AccountActivity.class);
            return;
        } else if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
            // Each save click gets its own single renewal attempt because the flag is cleared
            // here.
            pendingAction = "save";
            tokenRenewed = false;
            saveProfile();
            return;
        } else {
            Toast.makeText(this, getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
            return;
        }
        Toast.makeText(this, getString(messageId), Toast.LENGTH_SHORT).show();
    }

    /**
     * Reads the field and checkbox when it runs, so a replay after renewal sends their current
     * state. The checkbox goes out as the text "true" or "false" through String.valueOf, which
     * matches the parse done on load.
     */
    private void saveProfile() {
        String customUrl = customUrlInput.getText().toString();
        boolean publicProfile = publicProfileCheckBox.isChecked();
        ProfileState profile = new ProfileState();
        profile.setCustomUrl(customUrl);
        profile.setPublicProfile(String.valueOf(publicProfile));
        showLoading();
        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl("https://web.hivenotes.example/");
        builder.addConverterFactory(GsonConverterFactory.create());
        ApiService service = builder.build().create(ApiService.class);
        service.updatePublicProfile("Bearer " + session.getAccessToken(), profile).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (response.isSuccessful()) {
                    // Only a 200 reply confirms the save and closes the screen.
                    if (response.code() == 200) {
                        hideLoading();
                        Toast.makeText(UserPublicActivity.this, R.string.service_saved, Toast.LENGTH_LONG).show();
                        finish();
                    }
                } else {
                    // A first 401 renews the token; pendingAction is "save", so the replay calls
                    // this method again.
                    if (response.code() == 401 && !tokenRenewed) {
                        tokenRenewed = true;
                        // Token rejected: refresh it, or sign in again with the stored credentials
                        try {
                            String refreshToken = session.getRefreshToken();
                            if (TextUtils.isEmpty(refreshToken)) {
                                String email = session.getUserEmail();
                                String password = AesCrypto.decrypt(session.getUserPassword());
                                loginWithPassword(email, password);
                            } else {
                                refreshToken(refreshToken);
                            }
                        } catch (Exception e) {
                            Log.e("UserPublicActivity", e.toString());
                            hideLoading();
                            Toast.makeText(UserPublicActivity.this, R.string.service_error, Toast.LENGTH_LONG).show();
                        }
                    } else if (response.code() != 409) {
                        hideLoading();
                        Toast.makeText(UserPublicActivity.this, R.string.service_error, Toast.LENGTH_LONG).show();
                    }
                    // A 409 is shown as the custom-address error instead of the generic service
                    // error.
                    if (response.code() == 409) {
                        hideLoading();
                        Toast.makeText(UserPublicActivity.this, R.string.account_custom_url_error, Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                // A transport failure logs the cause and ends the save with the service error.
                Log.e("UserPublicActivity", t.toString());
                hideLoading();
                Toast.makeText(UserPublicActivity.this, R.string.service_error, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Every view and listener is bound before initialize, because loadProfile uses saveButton
        // and statusView and its reply fills customUrlInput and publicProfileCheckBox.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_public);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_navigation_close);
        session = new AppPreferences(this);
        statusView = (TextView) findViewById(R.id.user_public_error);
        customUrlInput = (EditText) findViewById(R.id.user_public_custom);
        publicProfileCheckBox = (CheckBox) findViewById(R.id.user_public_profile);
        titleView = (TextView) findViewById(R.id.user_public_title);
        titleView.setOnClickListener(this::onTitleClicked);
        previewButton = (ImageButton) findViewById(R.id.user_public_preview);
        previewButton.setOnClickListener(this::onPreviewClicked);
        barcodeButton = (ImageButton) findViewById(R.id.user_public_barcode);
        barcodeButton.setOnClickListener(this::onBarcodeClicked);
        saveButton = (Button) findViewById(R.id.user_public_save);
        saveButton.setOnClickListener(this::onSaveClicked);
        initialize();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
