/*
 * Shows whether the user is enrolled in the adopt program and lets them enroll, by calling the web
 * service through Retrofit. onCreate binds the views and calls loadStatus, which runs
 * checkEnrollment; the enroll button runs enroll, which runs submitEnrollment. When either request
 * gets a 401, the code gets new tokens through refreshSession (stored refresh token) or
 * loginWithPassword (stored email and decrypted password). Each of these saves the tokens in
 * session and repeats the request named by the action field. The action and tokenRenewed fields
 * are set before a request starts, so a renewal repeats the right call and happens at most once
 * per user action.
 */
package com.soltavia.apiarybook;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.soltavia.apiarybook.api.ApiService;
import com.soltavia.apiarybook.user.model.AuthToken;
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
 * Displays and manages the user's enrollment in the adopt program.
 */
public class AdoptActivity extends AppCompatActivity {

    /**
     * Either "get" or "save", read by both renewal callbacks to pick which request to repeat; any
     * other value repeats nothing.
     */
    private String action;
    /**
     * Set once the token has been renewed for the current request, so a 401 after the renewal
     * ends the request instead of renewing again.
     */
    private boolean tokenRenewed;
    /**
     * Disabled by showProgress while a request is pending, so a second tap cannot start another
     * request.
     */
    private Button enrollButton;
    /**
     * Used as the progress indicator: made visible by showProgress and invisible by hideProgress.
     */
    private TextView statusView;
    private TextView titleView;
    /**
     * Shows the enrolled or not-enrolled text once the service answers.
     */
    private TextView infoView;

    /**
     * Assigned in onCreate before loadStatus runs; every request reads its tokens and credentials
     * from it.
     */
    private AppPreferences session = null;

    /**
     * Exchanges the stored refresh token for a new token set, then repeats the pending request;
     * the progress indicator stays shown until that repeated request ends.
     */
    private void refreshSession(String refreshToken) {
        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl("https://web.apiarybook.com/");
        builder.addConverterFactory(GsonConverterFactory.create());

        Retrofit retrofit = builder.build();
        ApiService service = retrofit.create(ApiService.class);
        // The first argument "refresh_token" and the token are passed to the service's refresh
        // call.
        Call<AuthToken> call = service.refreshToken("refresh_token", refreshToken);
        call.enqueue(new Callback<AuthToken>() {

            @Override
            public void onResponse(Call<AuthToken> call, Response<AuthToken> response) {
                if (response.isSuccessful()) {
                    // Only a 200 is acted on; the three values overwrite the stored ones, so the
                    // next renewal uses the new refresh token.
                    if (response.code() == 200) {
                        AuthToken token = response.body();
                        try {
                            String accessToken = token.getAccessToken();
                            String tokenExpires = token.getExpires();
                            String userToken = token.getRefreshToken();

                            session.setAccessToken(accessToken);
                            session.setAccessTokenExpires(tokenExpires);
                            session.setRefreshToken(userToken);

                            // Repeat the request that needed the new token.
                            switch (action) {
                                case "get":
                                    checkEnrollment();
                                    break;
                                case "save":
                                    submitEnrollment();
                                    break;
                                default:
                                    break;
                            }
                        } catch (Exception e) {
                            // A failure while reading or storing the token is only logged; no
                            // repeated request is started.
                            Log.e("AdoptActivity", e.toString());
                        }
                    }
                } else {
                    // A 400 from the token request opens the login screen; in every error case the
                    // progress is hidden and an error is shown.
                    if (response.code() == 400) {
                        openActivity(LoginActivity.class);
                    }

                    // Something went wrong: discontinue send operation.
                    hideProgress();
                    Toast.makeText(AdoptActivity.this, R.string.service_error, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<AuthToken> call, Throwable t) {
                // Network or parsing failure of the token call ends the attempt.
                hideProgress();
                Toast.makeText(AdoptActivity.this, R.string.service_error, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Calls the service to see if the user is enrolled in the adopt program.
     */
    private void checkEnrollment() {

        // Every ending path below calls hideProgress, except the renewal path, where the repeated
        // request hides it instead.
        showProgress();

        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl("https://web.apiarybook.com/");
        builder.addConverterFactory(GsonConverterFactory.create());

        Retrofit retrofit = builder.build();
        ApiService service = retrofit.create(ApiService.class);
        // The access token is read from session at call time, so a repeat after renewal sends the
        // new token.
        Call<Void> call = service.getAdoptEnrollment("Bearer " + session.getAccessToken());
        call.enqueue(new Callback<Void>() {

            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (response.isSuccessful()) {
                    // The service answers 200 with no body when the user is enrolled.
                    if (response.code() == 200) {
                        // Access token was valid and the user is enrolled.
                        // There is no content.
                        hideProgress();
                        infoView.setText(getString(R.string.adopt_enrolled));
                    }
                } else {
                    // tokenRenewed is set before renewing, so a second 401 on the repeated call
                    // falls through to the error branch. Example: "get" gets 401, refreshes,
                    // checkEnrollment runs again, gets 401, and the toast is shown.
                    if (response.code() == 401 && !tokenRenewed) {
                        tokenRenewed = true;
                        // The access token is out of date. Get a new one.
                        try {
                            String refreshToken = session.getRefreshToken();
                            // With no stored refresh token (null or empty), the user is logged in
                            // again with the stored email and password.
                            if (TextUtils.isEmpty(refreshToken)) {
                                String email = session.getUserEmail();
                                // The stored password is kept encrypted and decrypted only for
                                // this login call.
                                String password = AesCrypto.decrypt(session.getUserPassword());
                                loginWithPassword(email, password);
                            } else {
                                refreshSession(refreshToken);
                            }
                        } catch (Exception e) {
                            // Errors from reading or decrypting credentials end the request with
                            // an error message.
                            Log.e("AdoptActivity", e.toString());
                            hideProgress();
                            Toast.makeText(AdoptActivity.this, R.string.service_error, Toast.LENGTH_LONG).show();
                        }
                    } else if (response.code() == 404) {
                        // User is not enrolled.
                        hideProgress();
                        // A 404 means not enrolled and is shown as status, not as an error.
                        infoView.setText(getString(R.string.adopt_not_enrolled));
                    } else {
                        // Any other status, or a 401 after the renewal, ends the request with an
                        // error.
                        hideProgress();
                        Toast.makeText(AdoptActivity.this, R.string.service_error, Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                // Network failure of the status call.
                Log.e("AdoptActivity", t.toString());
                hideProgress();
                Toast.makeText(AdoptActivity.this, R.string.service_error, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Hide the progress indicator.
     */
    private void hideProgress() {
        // Undoes showProgress so the user can retry.
        enrollButton.setEnabled(true);
        statusView.setVisibility(View.INVISIBLE);
    }

    /**
     * Opens the adopt information page in WebActivity, with the title string passed as its info
     * text.
     */
    private void onTitleClick(View button) {
        // View the adopt information page.
        String title = getString(R.string.adopt_title);
        String url = "https://www.apiarybook.com/adopt.html";
        openWebPage(url, title);
    }

    /**
     * Click handler for the enroll button; the view argument is not used.
     */
    private void onEnrollClick(View button) {
        enroll();
    }

    /**
     * Fallback when no refresh token is stored; its response handling is the same as
     * refreshSession's, storing the new tokens and repeating the pending request.
     */
    private void loginWithPassword(String email, String password) {
        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl("https://web.apiarybook.com/");
        builder.addConverterFactory(GsonConverterFactory.create());

        Retrofit retrofit = builder.build();
        ApiService service = retrofit.create(ApiService.class);
        // The first argument "password" is passed with the stored email and decrypted password.
        Call<AuthToken> call = service.loginWithPassword("password", email, password);
        call.enqueue(new Callback<AuthToken>() {

            @Override
            public void onResponse(Call<AuthToken> call, Response<AuthToken> response) {
                if (response.isSuccessful()) {
                    if (response.code() == 200) {
                        AuthToken token = response.body();
                        try {
                            String accessToken = token.getAccessToken();
                            String tokenExpires = token.getExpires();
                            String userToken = token.getRefreshToken();

                            session.setAccessToken(accessToken);
                            session.setAccessTokenExpires(tokenExpires);
                            session.setRefreshToken(userToken);

                            // Repeat the request that needed the new token.
                            switch (action) {
                                case "get":
                                    checkEnrollment();
                                    break;
                                case "save":
                                    submitEnrollment();
                                    break;
                                default:
                                    break;
                            }
                        } catch (Exception e) {
                            // A failure here is only logged; the pending request is not repeated.
                            Log.e("AdoptActivity", e.toString());
                        }
                    }
                } else {
                    // A 400 opens the login screen so the user can enter credentials again.
                    if (response.code() == 400) {
                        openActivity(LoginActivity.class);
                    }

                    // Something went wrong: discontinue send operation.
                    hideProgress();
                    Toast.makeText(AdoptActivity.this, R.string.service_error, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<AuthToken> call, Throwable t) {
                // Network failure of the login call ends the attempt.
                hideProgress();
                Toast.makeText(AdoptActivity.this, R.string.service_error, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Opens the given page in the web view.
     */
    private void openWebPage(String webUrl, String info) {
        // WebActivity receives the page address under "url" and the title under "info".
        Intent intent = new Intent(this, WebActivity.class);
        intent.putExtra("url", webUrl);
        intent.putExtra("info", info);
        startActivity(intent);
    }

    /**
     * Gets the user's current enrollment status for the adopt program.
     */
    private void loadStatus() {
        // Called from onCreate; any exception here, such as from reading the session, is logged
        // and no request starts.
        try {
            String email = session.getUserEmail();
            // An empty email means no account is stored, so the account screen opens instead of
            // calling the service.
            if (email.isEmpty()) {
                openActivity(AccountActivity.class);
            } else {
                if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                    // Both fields are reset before each new user action, so renewal repeats this
                    // request and one renewal is allowed again.
                    action = "get";
                    tokenRenewed = false;
                    checkEnrollment();
                } else {
                    // Without a network, no request is made and the progress indicator is never
                    // shown.
                    Toast.makeText(this, R.string.connection_error, Toast.LENGTH_LONG).show();
                }
            }
        } catch (Exception e) {
            Log.e("AdoptActivity", e.toString());
        }
    }

    /**
     * Same checks as loadStatus, but marks the action as "save" so a token renewal repeats the
     * enrollment.
     */
    private void enroll() {
        // The keyboard is hidden before any result toast or screen change.
        KeyboardUtils.hideKeyboard(this);

        String email = session.getUserEmail();
        if (email.isEmpty()) {
            openActivity(AccountActivity.class);
        } else {
            if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                action = "save";
                tokenRenewed = false;
                submitEnrollment();
            } else {
                // Without a network, only a short message is shown.
                Toast.makeText(this, getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Sends the enrollment to the service; the renewal branch mirrors checkEnrollment.
     */
    private void submitEnrollment() {

        showProgress();

        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl("https://web.apiarybook.com/");
        builder.addConverterFactory(GsonConverterFactory.create());

        Retrofit retrofit = builder.build();
        ApiService service = retrofit.create(ApiService.class);
        // The second argument true asks for enrollment; nothing here sends false.
        Call<Void> call = service.setAdoptEnrollment(
                "Bearer " + session.getAccessToken(),
                true);
        call.enqueue(new Callback<Void>() {

            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (response.isSuccessful()) {
                    if (response.code() == 200) {
                        // Enrollment was successfully stored on the service.
                        hideProgress();
                        // On success, the info text is updated and a toast confirms with the same
                        // string.
                        infoView.setText(getString(R.string.adopt_enrolled));

                        Toast.makeText(AdoptActivity.this, R.string.adopt_enrolled, Toast.LENGTH_LONG)
                                .show();
                    }
                } else {
                    // Same single-renewal rule as in checkEnrollment, keyed by the shared
                    // tokenRenewed field.
                    if (response.code() == 401 && !tokenRenewed) {
                        tokenRenewed = true;
                        // The access token is out of date. Get a new one.
                        try {
                            String refreshToken = session.getRefreshToken();
                            if (TextUtils.isEmpty(refreshToken)) {
                                String email = session.getUserEmail();
                                String password = AesCrypto.decrypt(session.getUserPassword());
                                loginWithPassword(email, password);
                            } else {
                                refreshSession(refreshToken);
                            }
                        } catch (Exception e) {
                            Log.e("AdoptActivity", e.toString());
                            hideProgress();
                            Toast.makeText(AdoptActivity.this, R.string.service_error, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // Any other error, or a 401 again after the renewal, ends the attempt. The
                        // button is enabled again so the user can retry.
                        // Something went wrong: discontinue send operation.
                        hideProgress();
                        Toast.makeText(AdoptActivity.this, R.string.service_error, Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                // Network failure of the enrollment call.
                Log.e("AdoptActivity", t.toString());
                hideProgress();
                Toast.makeText(AdoptActivity.this, R.string.service_error, Toast.LENGTH_LONG)
                        .show();
            }
        });
    }

    /**
     * Shows the progress indicator.
     */
    private void showProgress() {
        // Paired with hideProgress; the button stays disabled until a request path reaches an end.
        enrollButton.setEnabled(false);
        statusView.setVisibility(View.VISIBLE);
    }

    /**
     * Starts the given activity without closing this one.
     */
    private void openActivity(Class<?> activity) {
        Intent intent = new Intent(this, activity);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must supply the toolbar and all four views found below.
        setContentView(R.layout.activity_adopt);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Show a back button (or, actually, a close button, styled to match).
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        // The up button uses a close icon; onOptionsItemSelected finishes the activity on it.
        actionBar.setHomeAsUpIndicator(R.drawable.ic_action_navigation_close);

        // Must be created before loadStatus, which reads the stored email and tokens.
        session = new AppPreferences(this);

        statusView = (TextView) findViewById(R.id.adopt_error);
        infoView = (TextView) findViewById(R.id.adopt_info);

        titleView = (TextView) findViewById(R.id.adopt_title);
        titleView.setOnClickListener(
                view -> onTitleClick(view));

        enrollButton = (Button) findViewById(R.id.adopt_enroll);
        enrollButton.setOnClickListener(
                view -> onEnrollClick(view));

        // Runs last so the views used by the request callbacks are already found.
        loadStatus();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle the back button being tapped.
        if (item.getItemId() == android.R.id.home) {
            // Closing returns to the previous screen; a pending request's callback may still run
            // afterwards.
            finish();
            return true;
        }
        // Other menu items go to the default handling.
        return super.onOptionsItemSelected(item);
    }
}
