/*
 * Lets a signed-in user view and edit a short profile bio held on a remote server. onCreate wires
 * the views and calls checkAccountAndLoad, which sends users with no saved email to
 * AccountActivity and otherwise fetches the bio through loadBio. The save button runs attemptSave
 * and then submitBio. Both requests carry the stored access token. On a first 401 they renew it
 * through refreshToken, or through loginWithPassword when no refresh token is saved, and that
 * renewal repeats the request named in pendingAction. showLoading and hideLoading disable and
 * re-enable Save around each request.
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
import com.soltavia.apiarybook.util.AesCrypto;
import com.soltavia.apiarybook.util.AppPreferences;
import com.soltavia.apiarybook.util.KeyboardUtils;
import com.soltavia.apiarybook.util.NetworkUtils;
import com.soltavia.apiarybook.user.model.AuthToken;
import com.soltavia.apiarybook.user.model.UserBio;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class UserShortBioActivity extends AppCompatActivity {

    private EditText bioText;
    private Button saveButton;
    private TextView errorView;

    /**
     * Preference store that supplies the email, the encrypted password and the tokens. It is set
     * in onCreate, so every request method relies on onCreate having run first.
     */
    private AppPreferences session = null;
    // Request to repeat after re-authentication: "get" or "save"
    private String pendingAction;
    /**
     * Set when a renewal starts for the current attempt. A second 401 after the renewal then takes
     * the plain error branch instead of renewing again, so refresh and retry cannot loop.
     */
    private boolean tokenRenewed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_shortbio);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here only because setSupportActionBar was called on the
        // line above with the layout's toolbar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_navigation_close);

        session = new AppPreferences(this);

        errorView = findViewById(R.id.user_shortbio_error);
        bioText = findViewById(R.id.user_shortbio_text);
        saveButton = findViewById(R.id.user_shortbio_save_button);

        saveButton.setOnClickListener(this::onSaveClicked);

        // The fetch starts straight from onCreate, so it runs again each time the activity is
        // created, for example after a rotation.
        checkAccountAndLoad();
    }

    /**
     * Starts the given screen on top of this one without finishing this activity.
     */
    private void openScreen(final Class clazz) {
        Intent intent = new Intent(UserShortBioActivity.this, clazz);
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up button, drawn as a close icon, finishes the screen without sending any edits.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void checkAccountAndLoad() {
        try {
            String email = session.getUserEmail();
            // An empty saved email means there is no account, so the user is sent to
            // AccountActivity and nothing is fetched.
            if (email.isEmpty()) {
                openScreen(AccountActivity.class);
                return;
            }

            boolean isConnected = NetworkUtils.isNetworkAvailable(getApplicationContext());
            if (isConnected) {
                // Recording "get" and clearing tokenRenewed before loadBio means a renewal caused
                // by its 401 repeats the fetch, not a save, and the fetch gets one fresh renewal.
                pendingAction = "get";
                tokenRenewed = false;
                loadBio();
            } else {
                // When offline nothing is requested and showLoading never runs, so Save stays
                // enabled.
                Toast.makeText(UserShortBioActivity.this, R.string.connection_error, Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            // Any exception during the check is written to the log only and produces no message on
            // screen.
            Log.e("UserShortBioActivity", e.toString());
        }
    }

    /**
     * Save stays disabled from showLoading until a 200 response, an error response other than a
     * first 401, or a failed call calls hideLoading. A Retrofit
     * service is built for each call, always against the same base URL.
     */
    private void loadBio() {
        showLoading();

        ApiService service = new Retrofit.Builder()
                .baseUrl("https://web.beehive.example/")
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ApiService.class);
        // The access token is read when the request is built, so a repeat after renewal sends the
        // newly saved token.
        Call<UserBio> call = service.getShortBio("Bearer " + session.getAccessToken());
        call.enqueue(new Callback<UserBio>() {
            @Override
            public void onResponse(Call<UserBio> call, Response<UserBio> response) {
                if (response.isSuccessful()) {
                    // The field is filled only for code 200 with a body. A null body leaves
                    // whatever text is already in the field.
                    if (response.code() == 200) {
                        hideLoading();
                        UserBio bio = response.body();
                        if (bio != null) {
                            bioText.setText(bio.getShortBio());
                        }
                    }
                } else {
                    // On a first 401 the renewal path depends on the saved refresh token. If it is
                    // null or empty, the stored password is decrypted and a fresh login is made.
                    // Otherwise the refresh token is exchanged. Loading stays on here because the
                    // renewal callback either repeats the request or calls hideLoading.
                    if (response.code() == 401 && !tokenRenewed) {
                        tokenRenewed = true;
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
                            // If reading or decrypting the saved credentials throws, renewal is
                            // abandoned, and loading ends with the service error toast.
                            Log.e("UserShortBioActivity", e.toString());
                            hideLoading();
                            Toast.makeText(UserShortBioActivity.this, R.string.service_error, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        hideLoading();
                        Toast.makeText(UserShortBioActivity.this, R.string.service_error, Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<UserBio> call, Throwable t) {
                // Runs when no HTTP response arrives at all, such as a network error or a body the
                // Gson converter could not parse.
                Log.e("UserShortBioActivity", t.toString());
                hideLoading();
                Toast.makeText(UserShortBioActivity.this, R.string.service_error, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void onSaveClicked(View view) {
    attemptSave();
}

    private void attemptSave() {
        // The keyboard is hidden first so the toasts that follow are not covered.
        KeyboardUtils.hideKeyboard(UserShortBioActivity.this);

        String bioTextStr = bioText.getText().toString();
        // Empty text stops the save with a short toast before any account or network check, and no
        // request is sent.
        if (TextUtils.isEmpty(bioTextStr)) {
            Toast.makeText(UserShortBioActivity.this, getString(R.string.account_name_required), Toast.LENGTH_SHORT).show();
            return;
        }

        String email = session.getUserEmail();
        if (email.isEmpty()) {
            openScreen(AccountActivity.class);
        } else {
            boolean isConnected = NetworkUtils.isNetworkAvailable(getApplicationContext());
            if (isConnected) {
                // Marks "save" as the request to repeat after a renewal, and resets tokenRenewed
                // so this attempt may renew once.
                pendingAction = "save";
                tokenRenewed = false;
                submitBio();
            } else {
                Toast.makeText(UserShortBioActivity.this, getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void submitBio() {
        // The text is read when the request is sent, not when Save was tapped. For example, if
        // "Two hives" gets a 401, the refresh succeeds and submitBio runs again, the field is read
        // a second time.
        String shortBio = bioText.getText().toString();
        UserBio bio = new UserBio();
        bio.setShortBio(shortBio);

        showLoading();

        ApiService service = new Retrofit.Builder()
                .baseUrl("https://web.beehive.example/")
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ApiService.class);

        Call<Void> call = service.updateShortBio("Bearer " + session.getAccessToken(), bio);
        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (response.isSuccessful()) {
                    // The screen closes only after the server answers 200 or 204. The toast is
                    // shown before finish so it outlives the activity.
                    if (response.code() == 200 || response.code() == 204) {
                        hideLoading();
                        Toast.makeText(UserShortBioActivity.this, R.string.service_saved, Toast.LENGTH_LONG).show();
                        // finish is called only after the toast has been shown.
                        finish();
                    }
                } else {
                    if (response.code() == 401 && !tokenRenewed) {
                        tokenRenewed = true;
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
                            Log.e("UserShortBioActivity", e.toString());
                            hideLoading();
                            Toast.makeText(UserShortBioActivity.this, R.string.service_error, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // Any error other than a first 401, such as a 400 when the server refused
                        // the bio, ends loading so the user can edit it and save again.
                        hideLoading();
                        Toast.makeText(UserShortBioActivity.this, R.string.service_error, Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                Log.e("UserShortBioActivity", t.toString());
                hideLoading();
                Toast.makeText(UserShortBioActivity.this, R.string.service_error, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Requests a token with the "password" grant, using the saved email and the decrypted
     * password. On 200 it saves the access token, its expiry and the refresh token, then repeats
     * pendingAction. It does not call hideLoading on success, because the repeated request manages
     * loading itself.
     */
    private void loginWithPassword(String email, String password) {
        ApiService service = new Retrofit.Builder()
                .baseUrl("https://web.beehive.example/")
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ApiService.class);

        Call<AuthToken> call = service.loginWithPassword("password", email, password);
        call.enqueue(new Callback<AuthToken>() {
            @Override
            public void onResponse(Call<AuthToken> call, Response<AuthToken> response) {
                if (response.isSuccessful()) {
                    if (response.code() == 200) {
                        AuthToken token = response.body();
                        try {
                            String tokenStr = token.getAccessToken();
                            String expires = token.getExpires();
                            String refreshToken = token.getRefreshToken();
                            session.setAccessToken(tokenStr);
                            session.setAccessTokenExpires(expires);
                            session.setRefreshToken(refreshToken);

                            // pendingAction is always set by checkAccountAndLoad or attemptSave
                            // before any request that can lead here, so the switch finds "get" or
                            // "save".
                            switch (pendingAction) {
                                case "save":
                                    submitBio();
                                    break;
                                case "get":
                                    loadBio();
                                    break;
                            }
                        } catch (Exception e) {
                            // An exception here, such as one from a null body, is only logged.
                            Log.e("UserShortBioActivity", e.toString());
                        }
                    }
                } else {
                    // A 400 from the token endpoint also opens LoginActivity so the user can sign
                    // in again. Every other error code shows only the toast.
                    if (response.code() == 400) {
                        openScreen(LoginActivity.class);
                    }
                    hideLoading();
                    Toast.makeText(UserShortBioActivity.this, R.string.service_error, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<AuthToken> call, Throwable t) {
                hideLoading();
                Toast.makeText(UserShortBioActivity.this, R.string.service_error, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Works like loginWithPassword but uses the "refresh_token" grant with the saved refresh
     * token. The refresh token the server returns replaces the saved one, so the next renewal uses
     * the newest value.
     */
    private void refreshToken(String refreshToken) {
        ApiService service = new Retrofit.Builder()
                .baseUrl("https://web.beehive.example/")
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ApiService.class);

        Call<AuthToken> call = service.refreshToken("refresh_token", refreshToken);
        call.enqueue(new Callback<AuthToken>() {
            @Override
            public void onResponse(Call<AuthToken> call, Response<AuthToken> response) {
                if (response.isSuccessful()) {
                    if (response.code() == 200) {
                        AuthToken token = response.body();
                        try {
                            String tokenStr = token.getAccessToken();
                            String expires = token.getExpires();
                            String newRefreshToken = token.getRefreshToken();
                            session.setAccessToken(tokenStr);
                            session.setAccessTokenExpires(expires);
                            session.setRefreshToken(newRefreshToken);

                            switch (pendingAction) {
                                case "save":
                                    submitBio();
                                    break;
                                case "get":
                                    loadBio();
                                    break;
                            }
                        } catch (Exception e) {
                            Log.e("UserShortBioActivity", e.toString());
                        }
                    }
                } else {
                    // As in loginWithPassword, a 400 means the refresh was refused and sends the
                    // user to LoginActivity.
                    if (response.code() == 400) {
                        openScreen(LoginActivity.class);
                    }
                    hideLoading();
                    Toast.makeText(UserShortBioActivity.this, R.string.service_error, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<AuthToken> call, Throwable t) {
                hideLoading();
                Toast.makeText(UserShortBioActivity.this, R.string.service_error, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Disabling Save while a request is in flight stops a second submit from starting. The status
     * view is shown alongside it.
     */
    private void showLoading() {
        saveButton.setEnabled(false);
        errorView.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        saveButton.setEnabled(true);
        // INVISIBLE rather than GONE keeps the view's space in the layout, so the fields do not
        // shift when loading ends.
        errorView.setVisibility(View.INVISIBLE);
    }
}
