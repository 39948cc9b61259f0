/*
 * Sends a team invitation to the e-mail address typed by the user, but only after it finds a
 * stored account and reads the subscription. A tap on the send button validates the address.
 * fetchSubscription then caches the subscription details, and on success sendInvite posts the
 * invitation and closes the screen. When the server rejects the access token, refreshToken or
 * loginWithPassword renews it once and calls fetchSubscription again, guarded by the shared
 * tokenRenewed flag. showLoading and hideLoading bracket each chain by disabling the send button
 * and toggling the status view.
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

import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.soltavia.apiarybook.api.ApiService;
import com.soltavia.apiarybook.dialog.SubscriptionTipDialog;
import com.soltavia.apiarybook.subscription.model.SubscriptionStatus;
import com.soltavia.apiarybook.user.model.AuthToken;
import com.soltavia.apiarybook.util.AesCrypto;
import com.soltavia.apiarybook.util.AppPreferences;
import com.soltavia.apiarybook.util.EmailValidator;
import com.soltavia.apiarybook.util.KeyboardUtils;
import com.soltavia.apiarybook.util.NetworkUtils;
import com.google.gson.JsonParser;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class TeamInviteActivity extends AppCompatActivity {

    /**
     * Preference store holding the tokens, stored credentials and subscription fields that every
     * request reads or writes. It is created in onCreate, so no request can run before it exists.
     */
    private AppPreferences session = null;

    /**
     * Team that receives the invite. It comes from the "teamid" intent extra and is kept across
     * recreation through the saved state.
     */
    private String teamId;
    /**
     * Allows one token renewal per send attempt. It is set just before the refresh or login call
     * and reset in checkAccountAndSubscription, so a second 401 after a renewal falls through to
     * the error toast instead of renewing again.
     */
    private boolean tokenRenewed = false;

    /**
     * Made visible while a request runs and hidden when it ends, through showLoading and
     * hideLoading.
     */
    private TextView errorText;
    private Button sendButton;
    private EditText emailField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_team_invite);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The up button shows a close icon, and onOptionsItemSelected finishes the activity when
        // it is pressed.
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_navigation_close);

        session = new AppPreferences(this);
        teamId = getIntent().getStringExtra("teamid");
        // When saved state exists, its value replaces the intent extra, so the team survives
        // recreation.
        if (savedInstanceState != null) {
            teamId = savedInstanceState.getString("team_invite_id_saved");
        }

        errorText = findViewById(R.id.team_invite_error);
        emailField = findViewById(R.id.team_invite_email);
        sendButton = findViewById(R.id.team_send_button);
        // The send button is the only way into the network chain in this screen.
        sendButton.setOnClickListener(this::validateAndSendInvite);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            this.finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        // The key must match the one read back in onCreate.
        savedInstanceState.putString("team_invite_id_saved", this.teamId);

        super.onSaveInstanceState(savedInstanceState);
    }

    // Validate the e-mail field and start the invite request
    private void validateAndSendInvite(View view) {

        // The keyboard is hidden on every tap, whether or not the address turns out to be valid.
        KeyboardUtils.hideKeyboard(TeamInviteActivity.this);

        // Stays 0 only on the valid path, which returns before the toast, so the toast always gets
        // a real string.
        @StringRes int resId = 0;
        String userEmail = emailField.getText().toString();
        //Email validation
        if (TextUtils.isEmpty(userEmail)) {
            resId = R.string.account_email_required;
        } else if (!EmailValidator.isValid(userEmail))
            resId = R.string.account_email_valid;
        else {
            // For a valid address, the request chain takes over and reports its own result, so no
            // toast is shown here.
            checkAccountAndSubscription();
            return;
        }

        Toast.makeText(this, getString(resId), Toast.LENGTH_SHORT).show();
    }

    /**
     * Starts the invite chain. The subscription must answer 200 before any invite is sent. A first
     * 401 renews the token, and the token callbacks call this method again. A 404 stores an empty
     * subscription and opens the subscription dialog instead of inviting. Any other error or a
     * network failure ends with the error toast.
     */
    private void fetchSubscription() {
        // This method runs again after each token renewal, so the button stays disabled across the
        // whole chain.
        showLoading();

        // A new Retrofit client with the Gson converter is built for each request; all four
        // request methods in this class repeat the same setup.
        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl("https://service.hivenotes.example/");
        builder.addConverterFactory(GsonConverterFactory.create());
        Retrofit retrofit = builder.build();

        ApiService service = retrofit.create(ApiService.class);
        // The token is read at call time, so a retry after a renewal sends the token that was just
        // stored.
        Call<SubscriptionStatus> call = service.getSubscriptionInfo("Bearer " + session.getAccessToken());

        call.enqueue(new Callback<SubscriptionStatus>() {

            @Override
            public void onResponse(Call<SubscriptionStatus> call, Response<SubscriptionStatus> response) {

                if (response.isSuccessful()) {
                    if (response.code() == 200) {

                        SubscriptionStatus res = response.body();

                        String title = res.getTitle();
                        String status = res.getStatus();
                        String date = res.getEndDate();
                        int limit = res.getLimit();

                        // The subscription details are cached in preferences before the invite is
                        // sent.
                        session.setSubscriptionTitle(title);
                        session.setSubscriptionStatus(status);
                        session.setSubscriptionEndDate(date);
                        session.setSubscriptionLimit(limit);

                        // The loading state stays on here; sendInvite ends it.
                        sendInvite();
                    }
                } else {
                    // Expired access token: refresh it, or log in again with the stored credentials
                    if (response.code() == 401 && !tokenRenewed)
                        try {
                            // Set before the call, so the retried fetchSubscription cannot renew
                            // again if it gets another 401.
                            tokenRenewed = true;
                            String refeshToken = session.getRefreshToken();
                            // When no refresh token is kept, the stored e-mail and the decrypted
                            // stored password are used to log in again.
                            if (TextUtils.isEmpty(refeshToken)) {
                                String userEmail = session.getUserEmail();
                                String userPassword = AesCrypto.decrypt(session.getUserPassword());
                                loginWithPassword(userEmail, userPassword);
                            } else
                                refreshToken(refeshToken);
                        } catch (Exception e) {
                            // If decryption or the call setup throws, the chain ends with the
                            // error toast and the button is enabled again.
                            Log.e("TeamInviteActivity", e.toString());
                            hideLoading();
                            Toast.makeText(TeamInviteActivity.this, R.string.service_error, Toast.LENGTH_LONG).show();
                        }
                    else if (response.code() == 404) {

                        session.setSubscriptionTitle("");
                        session.setSubscriptionStatus("");
                        session.setSubscriptionEndDate("");
                        session.setSubscriptionLimit(10);

                        // The subscription dialog replaces the invite, so sendInvite is not called
                        // on this path.
                        hideLoading();
                        showSubscriptionDialog();
                    }
                    else {
                        hideLoading();
                        Toast.makeText(TeamInviteActivity.this, R.string.service_error, Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<SubscriptionStatus> call, Throwable t) {
                hideLoading();
                Toast.makeText(TeamInviteActivity.this, R.string.service_error, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Logs in again with the stored credentials when no refresh token is kept. On 200 it stores
     * the new access token, its expiry and the refresh token, then restarts fetchSubscription,
     * which reads the new token from preferences.
     */
    private void loginWithPassword(String userEmail, String userPassword) {
        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl("https://service.hivenotes.example/");
        builder.addConverterFactory(GsonConverterFactory.create());
        Retrofit retrofit = builder.build();

        ApiService service = retrofit.create(ApiService.class);
        Call<AuthToken> call = service.loginWithPassword("password", userEmail, userPassword);

        call.enqueue(new Callback<AuthToken>() {

            @Override
            public void onResponse(Call<AuthToken> call, Response<AuthToken> response) {

                if (response.isSuccessful()) {
                    if (response.code() == 200) {

                        AuthToken res = response.body();

                        try {

                            String accessToken = res.getAccessToken();
                            String expires = res.getExpires();
                            String refreshToken = res.getRefreshToken();

                            session.setAccessToken(accessToken);
                            session.setAccessTokenExpires(expires);
                            session.setRefreshToken(refreshToken);

                            // tokenRenewed is already true at this point, so a further 401 on this
                            // retry ends in the error toast.
                            fetchSubscription();

                        } catch (Exception e) {
                            Log.e("TeamInviteActivity", e.toString());
                        }
                    }
                } else {
                    // A 400 opens the login screen, but the loading state still ends and the error
                    // toast still shows.
                    if (response.code() == 400)
                        openActivity(LoginActivity.class);

                    hideLoading();
                    Toast.makeText(TeamInviteActivity.this, R.string.service_error, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<AuthToken> call, Throwable t) {

                hideLoading();
                Toast.makeText(TeamInviteActivity.this, R.string.service_error, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Posts the invitation using the current access token, the team and the e-mail in the field.
     * On 200 it records in preferences that a team is set and finishes the activity. A 400 carries
     * a reason code in its JSON error body, and that code picks the toast; other errors and
     * failures show the service error.
     */
    private void sendInvite() {

        // The field is read again here rather than passed along from validation, so any edit made
        // while the subscription request ran is what gets sent.
        String userEmail = emailField.getText().toString();

        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl("https://service.hivenotes.example/");
        builder.addConverterFactory(GsonConverterFactory.create());
        Retrofit retrofit = builder.build();

        ApiService service = retrofit.create(ApiService.class);
        Call<Void> call = service.inviteToTeam("Bearer " + session.getAccessToken(), teamId, userEmail);

        call.enqueue(new Callback<Void>() {

            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {

                if (response.isSuccessful()) {
                    if (response.code() == 200) {

                        hideLoading();
                        Toast.makeText(TeamInviteActivity.this, getString(R.string.team_email_sent), Toast.LENGTH_LONG).show();

                        // Marks in preferences that a team has been set up, before leaving the
                        // screen.
                        session.setTeamSet(true);
                        finish();
                    }
                } else {

                    if (response.code() == 400) {
                        try {
                            if (response.errorBody() != null) {

                                // The server names the reason in the "Message" field of the error body
                                String error = JsonParser.parseString(response.errorBody().string()).getAsJsonObject().get("Message").getAsString();

                                // Each known reason code maps to its own message, for example
                                // "TeamLimit" to team_no_max. Any unknown code falls to the
                                // generic service error.
                                switch (error) {
                                    case "UserAlreadyInvited":
                                        Toast.makeText(TeamInviteActivity.this, getString(R.string.team_already_invited), Toast.LENGTH_LONG).show();
                                        break;
                                    case "UserOtherTeam":
                                        Toast.makeText(TeamInviteActivity.this, getString(R.string.team_invite_other), Toast.LENGTH_LONG).show();
                                        break;
                                    case "EmailNotFound":
                                        Toast.makeText(TeamInviteActivity.this, getString(R.string.team_email_notfound), Toast.LENGTH_LONG).show();
                                        break;
                                    case "TeamNotFound":
                                        Toast.makeText(TeamInviteActivity.this, getString(R.string.team_notfound), Toast.LENGTH_LONG).show();
                                        break;
                                    case "TeamLimit":
                                        Toast.makeText(TeamInviteActivity.this, getString(R.string.team_no_max), Toast.LENGTH_LONG).show();
                                        break;
                                    default:
                                        Toast.makeText(TeamInviteActivity.this, getString(R.string.service_error), Toast.LENGTH_LONG).show();
                                        break;
                                }
                            }
                        } catch (Exception e) {
                            // A body that is not JSON, has no "Message" field or cannot be read
                            // ends here with the short error toast.
                            Toast.makeText(TeamInviteActivity.this, getString(R.string.service_error), Toast.LENGTH_SHORT).show();
                        }
                    } else
                        Toast.makeText(TeamInviteActivity.this, getString(R.string.service_error), Toast.LENGTH_LONG).show();

                    // Runs after every error branch, including a 400 whose error body is null; in
                    // that case no toast is shown.
                    hideLoading();
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {

                hideLoading();

                Toast.makeText(TeamInviteActivity.this, getString(R.string.service_error), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Exchanges the stored refresh token for a new token set. The success path mirrors
     * loginWithPassword: it stores all three values and restarts fetchSubscription.
     */
    private void refreshToken(final String refreshToken) {

        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl("https://service.hivenotes.example/");
        builder.addConverterFactory(GsonConverterFactory.create());
        Retrofit retrofit = builder.build();

        ApiService service = retrofit.create(ApiService.class);
        Call<AuthToken> call = service.refreshToken("refresh_token", refreshToken);

        call.enqueue(new Callback<AuthToken>() {

            @Override
            public void onResponse(Call<AuthToken> call, Response<AuthToken> response) {

                if (response.isSuccessful()) {
                    if (response.code() == 200) {

                        AuthToken res = response.body();

                        try {

                            String accessToken = res.getAccessToken();
                            String expires = res.getExpires();
                            String refreshToken = res.getRefreshToken();

                            session.setAccessToken(accessToken);
                            session.setAccessTokenExpires(expires);
                            session.setRefreshToken(refreshToken);

                            fetchSubscription();

                        } catch (Exception e) {
                            Log.e("TeamInviteActivity", e.toString());
                        }
                    }
                } else {
                    // A 400 opens the login screen, and the loading state still ends with the
                    // error toast.
                    if (response.code() == 400)
                        openActivity(LoginActivity.class);

                    hideLoading();
                    Toast.makeText(TeamInviteActivity.this, R.string.service_error, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<AuthToken> call, Throwable t) {

                hideLoading();
                Toast.makeText(TeamInviteActivity.this, R.string.service_error, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Entry point of the chain after validation. With no stored e-mail the account screen opens
     * instead; without a network only the connection toast shows. Neither of these paths touches
     * the loading state.
     */
    private void checkAccountAndSubscription() {

        try {
            String userEmail = session.getUserEmail();
            if (userEmail.isEmpty()) {

                openActivity(AccountActivity.class);
            } else {
                if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {

                    // Reset here so each tap may renew the token once.
                    tokenRenewed = false;
                    fetchSubscription();
                } else {

                    Toast.makeText(this, getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
            Log.e("TeamInviteActivity", e.toString());
        }
    }

    /**
     * Disabling the send button keeps another tap from starting a second chain while one is in
     * flight.
     */
    private void showLoading() {
        sendButton.setEnabled(false);
        errorText.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        // Enabling the button again lets the user retry after an error.
        sendButton.setEnabled(true);
        errorText.setVisibility(View.INVISIBLE);
    }

    /**
     * Called after a 404 subscription answer, in place of sending the invite.
     */
    private void showSubscriptionDialog() {
        try {
            // Show the subscription dialog
            SubscriptionTipDialog fragment = new SubscriptionTipDialog();
            // Showing a fragment can throw, for example after the activity state is saved; such an
            // error is only logged.
            fragment.show(getSupportFragmentManager(), "SubscriptionDialogFragment");
        } catch (Exception e) {
            Log.e("TeamInviteActivity", e.toString());
        }
    }

    private void openActivity(Class<?> obj) {
        Intent intent = new Intent(this, obj);
        startActivity(intent);
    }

}
