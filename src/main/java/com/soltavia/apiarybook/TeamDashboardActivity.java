/*
 * Shows the first team of the signed-in account, along with its pending invitation, on a dashboard
 * with buttons for details, members and invites. onCreate binds the views and calls refreshData.
 * refreshData checks for an account and a network, then runs loadSubscription; when that succeeds
 * it calls loadTeams, which fills the screen and re-enables the buttons. If either request gets a
 * 401, one new token is obtained through loginWithRefreshToken or loginWithPassword, and a 200
 * from either restarts the chain at loadSubscription. The AppPreferences session holds the tokens
 * and subscription values, and the team fields feed the intents of the click handlers.
 */
package com.soltavia.apiarybook;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.soltavia.apiarybook.api.ApiService;
import com.soltavia.apiarybook.dialog.SubscriptionTipDialog;
import com.soltavia.apiarybook.team.model.Team;
import com.soltavia.apiarybook.team.model.TeamUser;
import com.soltavia.apiarybook.user.model.AuthToken;
import com.soltavia.apiarybook.subscription.model.SubscriptionStatus;
import com.soltavia.apiarybook.util.AppPreferences;
import com.soltavia.apiarybook.util.AesCrypto;
import com.soltavia.apiarybook.util.NetworkUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import java.util.List;

public class TeamDashboardActivity extends AppCompatActivity {
    /**
     * Created in onCreate before the first load. Every request reads its bearer token from it at
     * call time, so no load may start before onCreate assigns it.
     */
    private AppPreferences session = null;
    private TextView infoText;
    private Button detailsButton;
    private Button inviteButton;
    private Button membersButton;
    /**
     * Set only when loadTeams receives a non-empty list. It stays null before that and is not
     * cleared when a later load returns zero teams. The null, or the stale value, is what
     * openTeamDetails then sends.
     */
    private String teamId;
    private String teamName;
    private String teamDescription;
    private TextView membersText;
    /**
     * Limits each refresh to one token renewal. refreshData resets it, and it is set before a
     * login starts, so a second 401 from the retried request falls through to the error branch
     * instead of logging in again.
     */
    private boolean tokenRenewed = false;

    /**
     * Sends teamId under the "teamid" key. The button only becomes enabled after loadTeams has
     * found at least one team.
     */
    private void openMembers(View arg0) {
        Intent myIntent = new Intent(TeamDashboardActivity.this, TeamUsersActivity.class);
        myIntent.putExtra("teamid", teamId);
        startActivity(myIntent);
    }
    private void openInvite(View arg0) {
        Intent myIntent = new Intent(TeamDashboardActivity.this, TeamInviteActivity.class);
        myIntent.putExtra("teamid", teamId);
        startActivity(myIntent);
    }

    /**
     * Sends grant type "password" with the stored email and decrypted password. On a 200 it stores
     * the three returned token values and restarts at loadSubscription. Each request method builds
     * its own Retrofit client with the same base address and Gson converter.
     */
    private void loginWithPassword(String email, String password) {

        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl("https://web.apiarybook.com/");
        builder.addConverterFactory(GsonConverterFactory.create());

        ApiService client = builder.build().create(ApiService.class);
        Call<AuthToken> callAuth = client.loginWithPassword("password", email, password);

        callAuth.enqueue(new Callback<AuthToken>() {
            @Override
            public void onResponse(Call<AuthToken> call, Response<AuthToken> response) {
                // isSuccessful accepts any 2xx, but only a 200 continues. Other 2xx codes do
                // nothing, so the loading text stays and the buttons stay disabled.
                if (response.isSuccessful()) {
                    if (response.code() == 200) {
                        AuthToken token = response.body();
                        try {
                            String accessToken = token.getAccessToken();
                            String expires = token.getExpires();
                            String refreshToken = token.getRefreshToken();
                            // The tokens are saved before loadSubscription runs, because that
                            // method reads the access token from the session for its bearer
                            // header.
                            session.setAccessToken(accessToken);
                            session.setAccessTokenExpires(expires);
                            session.setRefreshToken(refreshToken);
                            loadSubscription();
                        } catch (Exception ex) {
                            Log.e("TeamDashboardActivity", ex.toString());
                        }
                    }
                } else {
                    // A 400 opens the login screen. The cleared text and error toast below still
                    // run on this activity.
                    if (response.code() == 400) {
                        openActivity(LoginActivity.class);
                    }
                    clearInfo();
                    Toast.makeText(TeamDashboardActivity.this,
                            R.string.team_error, Toast.LENGTH_LONG)
                            .show();
                }
            }

            @Override
            public void onFailure(Call<AuthToken>call, Throwable error) {
                clearInfo();
                Toast.makeText(TeamDashboardActivity.this,
                        R.string.team_error, Toast.LENGTH_LONG)
                        .show();
            }
        });
    }

    /**
     * Entry point for every load, from onCreate and from onResume. Resetting tokenRenewed here
     * gives each load a fresh single renewal.
     */
    private void refreshData() {
        try {
            // An empty email means no account is signed in, so the account screen opens instead of
            // any request being sent.
            if (session.getUserEmail().isEmpty()) {
                openActivity(AccountActivity.class);
            } else {
                if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                    tokenRenewed = false;
                    loadSubscription();
                } else {
                    // Offline, nothing is loaded and the views keep their current state.
                    Toast.makeText(TeamDashboardActivity.this, getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception ex) {
            Log.e("TeamDashboardActivity", ex.toString());
        }
    }

    /**
     * Disables all three buttons while a load runs, so none can act on team fields from an earlier
     * load. Only loadTeams enables them again.
     */
    private void setLoadingState() {
        detailsButton.setEnabled(false);
        membersButton.setEnabled(false);
        inviteButton.setEnabled(false);
        infoText.setText(getString(R.string.action_loading));
    }



    /**
     * Any exception from creating or showing the dialog is logged instead of propagating out of a
     * network callback.
     */
    private void showSubscriptionDialog() {
        try {
            SubscriptionTipDialog dialogFragment = new SubscriptionTipDialog ();
            dialogFragment.show(getSupportFragmentManager(), "SubscriptionDialogFragment");
        } catch (Exception ex) {
            Log.e("TeamDashboardActivity", ex.toString());
        }
    }

    /**
     * Starts the target with a plain intent and no extras. This activity is not finished, so Back
     * returns to it.
     */
    private void openActivity(Class targetActivity) {
        Intent intent = new Intent(this, targetActivity);
        startActivity(intent);
    }

    /**
     * Handles the response the same way as loginWithPassword but sends grant type "refresh_token".
     * The refresh token in the response replaces the stored one.
     */
    private void loginWithRefreshToken(String refreshToken) {
        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl("https://web.apiarybook.com/");
        builder.addConverterFactory(GsonConverterFactory.create());
        ApiService client = builder.build().create(ApiService.class);
        Call<AuthToken> callAuth = client.refreshToken("refresh_token", refreshToken);

        callAuth.enqueue(new Callback<AuthToken>() {
            @Override
            public void onResponse(Call<AuthToken> call, Response<AuthToken> response) {
                if (response.isSuccessful()) {
                    if (response.code() == 200) {
                        AuthToken token = response.body();
                        try {
                            String accessToken = token.getAccessToken();
                            String expires = token.getExpires();
                            String refreshToken = token.getRefreshToken();
                            session.setAccessToken(accessToken);
                            session.setAccessTokenExpires(expires);
                            session.setRefreshToken(refreshToken);
                            loadSubscription();
                        } catch (Exception ex) {
                            Log.e("TeamDashboardActivity", ex.toString());
                        }
                    }
                } else {
                    if (response.code() == 400) {
                        openActivity(LoginActivity.class);
                    }
                    clearInfo();
                    Toast.makeText(TeamDashboardActivity.this,
                            R.string.team_error, Toast.LENGTH_LONG)
                            .show();
                }
            }

            @Override
            public void onFailure(Call<AuthToken> call, Throwable error) {
                clearInfo();
                Toast.makeText(TeamDashboardActivity.this,
                        R.string.team_error, Toast.LENGTH_LONG)
                        .show();
            }
        });
    }

    /**
     * First step of every load chain. It puts the screen into the loading state before the
     * request, so the state stays until a callback clears it.
     */
    private void loadSubscription() {
        setLoadingState();
        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl("https://web.apiarybook.com/");
        builder.addConverterFactory(GsonConverterFactory.create());

        ApiService client = builder.build().create(ApiService.class);
        // The stored access token is sent with a "Bearer " prefix. After a renewal this reads the
        // newly saved token.
        Call<SubscriptionStatus> callSubscription = client.getSubscriptionInfo("Bearer " + session.getAccessToken());
        callSubscription.enqueue(new Callback<SubscriptionStatus>() {
            @Override
            public void onResponse(Call<SubscriptionStatus> call, Response<SubscriptionStatus> response) {
                if (response.isSuccessful()) {
                    if (response.code() == 200) {
                        SubscriptionStatus status = response.body();
                        String title = status.getTitle();
                        String subscriptionStatus = status.getStatus();
                        String endDate = status.getEndDate();
                        int limit = status.getLimit();
                        // The subscription values are persisted before teams are requested, so
                        // they are kept even if the team request then fails.
                        session.setSubscriptionTitle(title);
                        session.setSubscriptionStatus(subscriptionStatus);
                        session.setSubscriptionEndDate(endDate);
                        session.setSubscriptionLimit(limit);
                        // Teams are requested only after a 200 here. Any failure of this request
                        // leaves the team buttons disabled.
                        loadTeams();
                    }
                } else {
                    // A 401 means the access token was rejected. A stored refresh token is tried
                    // first. With none, the saved email and the decrypted saved password are used
                    // instead. Either login calls loadSubscription again when it gets a 200. Only
                    // the first 401 of a refresh is renewed.
                    if (response.code() == 401 && !tokenRenewed) {
                        try {
                            tokenRenewed = true;
                            String refreshToken = session.getRefreshToken();
                            if (TextUtils.isEmpty(refreshToken)) {
                                String email = session.getUserEmail();
                                String encPassword = session.getUserPassword();
                                // If decryption throws, the catch below clears the text and shows
                                // the service error. No login is attempted.
                                String password = AesCrypto.decrypt(encPassword);
                                loginWithPassword(email, password);
                            } else {
                                loginWithRefreshToken(refreshToken);
                            }
                        } catch (Exception ex) {
                            Log.e("TeamDashboardActivity", ex.toString());
                            clearInfo();
                            Toast.makeText(TeamDashboardActivity.this,
                                    R.string.service_error, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                    else if (response.code() == 404) {
                        // A 404 is handled as no subscription: the stored title, status and end
                        // date are emptied, the limit is set to 10 and the tip dialog is shown.
                        // loadTeams is not called, so the buttons stay disabled.
                        session.setSubscriptionTitle("");
                        session.setSubscriptionStatus("");
                        session.setSubscriptionEndDate("");
                        session.setSubscriptionLimit(10);
                        clearInfo();
                        showSubscriptionDialog();
                    }
                    else {
                        clearInfo();
                        Toast.makeText(TeamDashboardActivity.this,
                                R.string.service_error, Toast.LENGTH_LONG)
                                .show();
                    }
                }
            }

            @Override
            public void onFailure(Call<SubscriptionStatus> call, Throwable error) {
                clearInfo();
                Toast.makeText(TeamDashboardActivity.this,
                        R.string.service_error, Toast.LENGTH_LONG)
                        .show();
            }
        });
    }

    /**
     * Fetches the account's teams with the current bearer token and shows only the first one. It
     * is reached only from a successful subscription response.
     */
    private void loadTeams() {
        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl("https://web.apiarybook.com/");
        builder.addConverterFactory(GsonConverterFactory.create());
        ApiService client = builder.build().create(ApiService.class);
        Call<List<Team>> callCall = client.getTeams("Bearer " + session.getAccessToken());
        callCall.enqueue(new Callback<List<Team>>() {
            @Override
            public void onResponse(Call<List<Team>> call, Response<List<Team>> response) {
                if (response.isSuccessful()) {
                    if (response.code() == 200) {
                        clearInfo();
                        // The details button is enabled whether or not a team exists. With zero
                        // teams it is relabelled as a create action, and tapping it opens
                        // TeamActivity with whatever team fields are held.
                        detailsButton.setEnabled(true);
                        List<Team> list = response.body();
                        if (list != null) {
                            // With zero teams, the members and invite buttons keep the disabled
                            // state set by setLoadingState.
                            if (list.size() == 0) {
                                infoText.setText(getString(R.string.team_zero));
                                detailsButton.setText(getString(R.string.team_create));
                            } else {
                                // Only index 0 is used. For a list of three teams, the name of the
                                // first is shown and the other two are ignored here.
                                Team team = list.get(0);
                                teamId = team.getId();
                                teamName = team.getName();
                                teamDescription = team.getDescription();
                                infoText.setText(teamName);
                                detailsButton.setText(getString(R.string.team_details));
                                List<TeamUser> users;
                                users = team.getTeamUsers();
                                // Cleared first, so an invitation line from an earlier load does
                                // not remain when the team has no invited member.
                                membersText.setText("");
                                membersButton.setEnabled(true);
                                inviteButton.setEnabled(true);
                                // Each member whose role is "Invited" overwrites membersText, so
                                // when two are invited the last one in list order is shown.
                                for (TeamUser user : users) {
                                    if (user.getTeamRole().getRole().equals("Invited")) {
                                        // The current user is the invited one: show who the invitation comes from
                                        if (user.getUserId().equals(team.getUserId())) {
                                            membersText.setText(String.format(getString(R.string.team_from), teamName));
                                        } else {
                                            membersText.setText(String.format(getString(R.string.team_send_to), user.getEmail()));
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Same single renewal as in loadSubscription. A successful login restarts at
                    // loadSubscription rather than here, so the subscription is fetched again
                    // before the teams.
                    if (response.code() == 401 && !tokenRenewed) {
                        try {
                            tokenRenewed = true;
                            String refreshToken = session.getRefreshToken();
                            if (TextUtils.isEmpty(refreshToken)) {
                                String email = session.getUserEmail();
                                String encPassword = session.getUserPassword();
                                String password = AesCrypto.decrypt(encPassword);
                                loginWithPassword(email, password);
                            } else {
                                loginWithRefreshToken(refreshToken);
                            }
                        } catch (Exception ex) {
                            Log.e("TeamDashboardActivity", ex.toString());
                            clearInfo();
                            Toast.makeText(TeamDashboardActivity.this,
                                    getString(R.string.service_error), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        clearInfo();
                        Toast.makeText(TeamDashboardActivity.this,
                                getString(R.string.service_error), Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<List<Team>> call, Throwable error) {
                clearInfo();
                Toast.makeText(TeamDashboardActivity.this,
                        getString(R.string.service_error), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Empties only the info text. Button states and membersText are left as they are.
     */
    private void clearInfo() {
        infoText.setText("");
    }

    /**
     * Checks the account again before opening the team screen. It passes the team under the keys
     * "id", "name" and "description", unlike the "teamid" key used by the members and invite
     * handlers.
     */
    private void openTeamDetails(View arg0) {
        if (session.getUserEmail().isEmpty()) {
            openActivity(AccountActivity.class);
        } else {
            Intent myIntent = new Intent(TeamDashboardActivity.this, TeamActivity.class);
            myIntent.putExtra("id", teamId);
            myIntent.putExtra("name", teamName);
            myIntent.putExtra("description", teamDescription);
            startActivity(myIntent);
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_team_dashboard);
        Toolbar toolbar;
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        /** turning on the left home button */
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_navigation_close);

        session = new AppPreferences(this);

        infoText = (TextView) findViewById(R.id.team_dashboard_info);
        membersText = (TextView) findViewById(R.id.team_dashboard_members_TextView);
        detailsButton = (Button) findViewById(R.id.team_dashboard_details_Button);
        detailsButton.setOnClickListener(this::openTeamDetails);

        membersButton = (Button) findViewById(R.id.team_dashboard_members_Button);
        membersButton.setOnClickListener(this::openMembers);

        inviteButton = (Button) findViewById(R.id.team_dashboard_invite_Button);
        inviteButton.setOnClickListener(this::openInvite);

        // Starts the first load as soon as the screen is built.
        refreshData();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.team_dashboard, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home button, shown with a close icon, ends this screen.
                finish();
                return true;
            // Every team of the account, including invitations, not only the first one shown here.
            // Like the team buttons, only once loadTeams has run after the subscription check.
            case R.id.action_teams:
                // The enabled state of the details button serves as proof that teams were loaded.
                // When the load failed or never ran, the subscription dialog is shown instead.
                if (detailsButton.isEnabled() && !session.getUserEmail().isEmpty()) {
                    openActivity(TeamsActivity.class);
                } else {
                    showSubscriptionDialog();
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        // The flag is cleared before refreshData so it triggers only one reload. On a first start
        // onCreate has already loaded, so a raised flag causes a second load.
        if (session.getTeamSet()) {
            session.setTeamSet(Boolean.FALSE);
            refreshData();
        }
        super.onResume();
    }
}
