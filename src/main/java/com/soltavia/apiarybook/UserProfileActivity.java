/*
 * Loads the signed-in user's contact fields into the form when the screen opens and sends the
 * edited fields back on save. onCreate binds the views and calls initialize, which sends the user
 * to AccountActivity when no email is stored and otherwise calls loadProfile; the save button runs
 * validateAndSave and then saveProfile. Each user action first sets pendingAction and clears
 * tokenRenewed. On a first 401, loadProfile and saveProfile call refreshToken or
 * loginWithPassword, and those replay the request named by pendingAction. showLoading and
 * hideLoading bracket every request, keeping the save button disabled while one is in flight.
 */
package com.soltavia.apiarybook;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.soltavia.apiarybook.api.ApiService;
import com.soltavia.apiarybook.user.model.AuthToken;
import com.soltavia.apiarybook.user.model.UserProfile;
import com.soltavia.apiarybook.util.AesCrypto;
import com.soltavia.apiarybook.util.AppPreferences;
import com.soltavia.apiarybook.util.KeyboardUtils;
import com.soltavia.apiarybook.util.NetworkUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Screen for viewing and editing the signed-in user's contact details. It fetches the profile when
 * opened and closes itself after a successful save. Every request sends the stored access token. A
 * first 401 renews the token and repeats the request that failed.
 */
public class UserProfileActivity extends AppCompatActivity {

    /**
     * Stays null until onCreate creates it, and every other method reads it, so none of them may
     * run before onCreate.
     */
    private AppPreferences session = null;
    /**
     * Holds "get" or "save" and tells the token callbacks which request to replay once new tokens
     * are stored.
     */
    private String pendingAction;
    /**
     * Set just before a renewal starts and cleared only by initialize and validateAndSave. A
     * replayed request that gets 401 again therefore falls through to the error toast instead of
     * renewing in a loop.
     */
    private boolean tokenRenewed = false;

    /**
     * Made visible by showLoading and hidden by hideLoading, so it marks a request in flight.
     */
    private TextView statusView;
    private EditText nameInput;
    private EditText surnameInput;
    private EditText phoneInput;
    private EditText addressInput;
    private EditText postalCodeInput;
    private EditText cityInput;
    private EditText countryInput;
    private Button saveButton;

    /**
     * Any exception in the checks or in starting the load, including one from reading the stored
     * email, is only logged, and the form stays empty.
     */
    private void initialize() {
        try {
            if (session.getUserEmail().isEmpty()) {
                // This screen stays open underneath AccountActivity; no profile request is made.
                openActivity(AccountActivity.class);
            } else {
                if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                    pendingAction = "get";
                    tokenRenewed = false;
                    loadProfile();
                } else {
                    // Offline the form is left empty and nothing retries later; the user must
                    // reopen the screen.
                    Toast.makeText(this, R.string.connection_error, Toast.LENGTH_LONG).show();
                }
            }
        } catch (Exception e) {
            Log.e("UserProfileActivity", e.toString());
        }
    }

    private void openActivity(Class<?> cls) {
        startActivity(new Intent(this, cls));
    }

    private void onSaveClicked(View view) {
        validateAndSave();
    }

    /**
     * Builds a new Retrofit client on each call and sends the grant type "refresh_token" with the
     * stored refresh token. Only a 200 reply stores new tokens and replays the pending request.
     * Any other error code hides the loading state and shows the service error.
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
                            // All three values are stored before the replay because loadProfile
                            // and saveProfile read the access token from session when they build
                            // their header.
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
                            Log.e("UserProfileActivity", e.toString());
                        }
                    }
                } else {
                    // A 400 means the refresh token was refused, so the login screen is opened.
                    // The loading state is cleared and the error toast is shown for every error
                    // code, including 400.
                    if (response.code() == 400) {
                        openActivity(LoginActivity.class);
                    }
                    hideLoading();
                    Toast.makeText(UserProfileActivity.this, R.string.service_error, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<AuthToken> call, Throwable t) {
                // A transport failure ends the action here; nothing is replayed.
                hideLoading();
                Toast.makeText(UserProfileActivity.this, R.string.service_error, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Used when no refresh token is stored. It sends the grant type "password" with the stored
     * email and decrypted password, and handles the reply the same way refreshToken does,
     * including the replay by pendingAction.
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
                            Log.e("UserProfileActivity", e.toString());
                        }
                    }
                } else {
                    if (response.code() == 400) {
                        openActivity(LoginActivity.class);
                    }
                    hideLoading();
                    Toast.makeText(UserProfileActivity.this, R.string.service_error, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<AuthToken> call, Throwable t) {
                hideLoading();
                Toast.makeText(UserProfileActivity.this, R.string.service_error, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * showLoading runs first, and each exit path clears it: a 200 reply, an error, a failure or
     * the renewal chain. The header is "Bearer " plus the stored token; a token "abc" becomes
     * "Bearer abc".
     */
    private void loadProfile() {
        showLoading();
        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl("https://web.hivenotes.example/");
        builder.addConverterFactory(GsonConverterFactory.create());
        ApiService service = builder.build().create(ApiService.class);
        service.getProfile("Bearer " + session.getAccessToken()).enqueue(new Callback<UserProfile>() {
            @Override
            public void onResponse(Call<UserProfile> call, Response<UserProfile> response) {
                if (response.isSuccessful()) {
                    if (response.code() == 200) {
                        hideLoading();
                        UserProfile profile = response.body();
                        // A 200 reply with no body leaves whatever the fields already held.
                        if (profile != null) {
                            nameInput.setText(profile.getName());
                            surnameInput.setText(profile.getSurname());
                            phoneInput.setText(profile.getPhone());
                            addressInput.setText(profile.getAddress());
                            postalCodeInput.setText(profile.getPostalCode());
                            cityInput.setText(profile.getCity());
                            countryInput.setText(profile.getCountry());
                        }
                    }
                } else {
                    // The loading state stays on here because the renewal callback, or the request
                    // it replays, clears it later.
                    if (response.code() == 401 && !tokenRenewed) {
                        tokenRenewed = true;
                        // Token rejected: refresh it, or sign in again with the stored credentials
                        try {
                            String refreshToken = session.getRefreshToken();
                            // TextUtils.isEmpty treats null and "" alike, so either one leads to
                            // signing in with the stored email and decrypted password. Any
                            // exception while reading or decrypting is logged and shown as an error.
                            if (TextUtils.isEmpty(refreshToken)) {
                                String email = session.getUserEmail();
                                String password = AesCrypto.decrypt(session.getUserPassword());
                                loginWithPassword(email, password);
                            } else {
                                refreshToken(refreshToken);
                            }
                        } catch (Exception e) {
                            Log.e("UserProfileActivity", e.toString());
                            hideLoading();
                            Toast.makeText(UserProfileActivity.this, R.string.service_error, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // Reached for any non-401 error and for a 401 after one renewal has
                        // already been tried in this action.
                        hideLoading();
                        Toast.makeText(UserProfileActivity.this, R.string.service_error, Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<UserProfile> call, Throwable t) {
                Log.e("UserProfileActivity", t.toString());
                hideLoading();
                Toast.makeText(UserProfileActivity.this, R.string.service_error, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Disabling save stops a second save from starting while a request is still running.
     */
    private void showLoading() {
        saveButton.setEnabled(false);
        statusView.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        saveButton.setEnabled(true);
        statusView.setVisibility(View.INVISIBLE);
    }

    /**
     * Checks run in order: name, surname, stored email, then connectivity. Only the two
     * missing-field cases set messageId and reach the toast at the end; every other branch returns
     * first.
     */
    private void validateAndSave() {
        KeyboardUtils.hideKeyboard(this);
        int messageId;
        String name = nameInput.getText().toString();
        String surname = surnameInput.getText().toString();
        // TextUtils.isEmpty accepts a field of only spaces as filled in, so " " passes this check.
        if (TextUtils.isEmpty(name)) {
            messageId = R.string.account_name_required;
        } else if (TextUtils.isEmpty(surname)) {
            messageId = R.string.account_surname_required;
        } else if (session.getUserEmail().isEmpty()) {
            openActivity(AccountActivity.class);
            return;
        } else if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
            // Resetting the flag here gives each save click its own single renewal attempt.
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
     * The fields are read when the call runs, not when save was clicked, so a replay after renewal
     * sends whatever text the form holds at that moment.
     */
    private void saveProfile() {
        String name = nameInput.getText().toString();
        String surname = surnameInput.getText().toString();
        String phone = phoneInput.getText().toString();
        String address = addressInput.getText().toString();
        String postalCode = postalCodeInput.getText().toString();
        String city = cityInput.getText().toString();
        String country = countryInput.getText().toString();

        UserProfile profile = new UserProfile();
        profile.setName(name);
        profile.setSurname(surname);
        profile.setPhone(phone);
        profile.setAddress(address);
        profile.setPostalCode(postalCode);
        profile.setCity(city);
        profile.setCountry(country);

        showLoading();
        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl("https://web.hivenotes.example/");
        builder.addConverterFactory(GsonConverterFactory.create());
        ApiService service = builder.build().create(ApiService.class);
        service.updateProfile("Bearer " + session.getAccessToken(), profile).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (response.isSuccessful()) {
                    // Only a 200 reply shows the saved message and closes the screen.
                    if (response.code() == 200) {
                        hideLoading();
                        Toast.makeText(UserProfileActivity.this, R.string.service_saved, Toast.LENGTH_LONG).show();
                        finish();
                    }
                } else {
                    // Same renewal path as in loadProfile; pendingAction is "save" here, so a
                    // successful renewal calls this method again.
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
                            Log.e("UserProfileActivity", e.toString());
                            hideLoading();
                            Toast.makeText(UserProfileActivity.this, R.string.service_error, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        hideLoading();
                        Toast.makeText(UserProfileActivity.this, R.string.service_error, Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                Log.e("UserProfileActivity", t.toString());
                hideLoading();
                Toast.makeText(UserProfileActivity.this, R.string.service_error, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The views must be bound before initialize runs, because loadProfile calls showLoading,
        // which uses saveButton and statusView.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar returns the toolbar only after setSupportActionBar, so these two
        // calls depend on the line above.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_navigation_close);
        session = new AppPreferences(this);
        statusView = (TextView) findViewById(R.id.user_profile_error);
        nameInput = (EditText) findViewById(R.id.user_profile_name);
        surnameInput = (EditText) findViewById(R.id.user_profile_surname);
        phoneInput = (EditText) findViewById(R.id.user_profile_phone);
        addressInput = (EditText) findViewById(R.id.user_profile_address);
        postalCodeInput = (EditText) findViewById(R.id.user_profile_postal_code);
        cityInput = (EditText) findViewById(R.id.user_profile_city);
        countryInput = (EditText) findViewById(R.id.user_profile_country);
        saveButton = (Button) findViewById(R.id.user_profile_save_button);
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
