/*
 * Lists the members of one team and lets the user accept or cancel pending invitations. onCreate
 * and the refresh button go through checkAccountAndLoad to loadMembers, which fills the adapter
 * and writes the member count. A row control calls requestPostTeamUser, which sends the chosen
 * action through postMemberAction and then reloads the list. The action field records which
 * request is in progress, so that after a 401, refreshToken or loginWithPassword can renew the
 * token once, guarded by tokenRenewed, and then replay the matching request.
 */
package com.soltavia.apiarybook;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.soltavia.apiarybook.adapter.TeamUserAdapter;
import com.soltavia.apiarybook.api.ApiService;
import com.soltavia.apiarybook.team.model.Team;
import com.soltavia.apiarybook.team.model.TeamUser;
import com.soltavia.apiarybook.user.model.AuthToken;
import com.soltavia.apiarybook.util.AesCrypto;
import com.soltavia.apiarybook.util.AppPreferences;
import com.soltavia.apiarybook.util.NetworkUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class TeamUsersActivity extends AppCompatActivity {

    /**
     * Preference store holding the tokens, stored credentials and team flag that the requests read
     * or write. It is created in onCreate.
     */
    private AppPreferences session = null;

    /**
     * Team to list. It comes from the "teamid" intent extra and is kept across recreation through
     * the saved state.
     */
    private String teamId;
    /**
     * Names the request that a token renewal must replay. "Accept" or "Cancel" replays
     * postMemberAction and "Get" replays loadMembers; any other value replays nothing.
     */
    private String action;
    /**
     * Id of the member record that the action applies to. It is taken from TeamUser.getId() in
     * requestPostTeamUser, not from the member's user id.
     */
    private String userId;
    /**
     * Allows one token renewal per user action. checkAccountAndLoad and requestPostTeamUser reset
     * it.
     */
    private boolean tokenRenewed = false;

    private TextView statusText;
    private Button refreshButton;
    /**
     * Holds the members of the last successful load; it is cleared and refilled on each 200.
     */
    private ArrayAdapter<TeamUser> memberAdapter;
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_team_users);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        session = new AppPreferences(this);
        teamId = getIntent().getStringExtra("teamid");
        if (savedInstanceState != null) {
            // When saved state exists, its value replaces the intent extra.
            teamId = savedInstanceState.getString("team_users_id_saved");
        }

        statusText = findViewById(R.id.team_users_error);
        refreshButton = findViewById(R.id.team_users_refresh_button);
        refreshButton.setOnClickListener(this::onRefreshClicked);

        memberAdapter = new TeamUserAdapter(this, R.layout.item_team_user);
        listView = findViewById(R.id.team_users_listView);
        listView.setAdapter(memberAdapter);

        // Loads the list as soon as the screen opens, without waiting for a tap.
        checkAccountAndLoad();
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
    public void onResume() {

        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        // The key must match the one read back in onCreate.
        savedInstanceState.putString("team_users_id_saved", this.teamId);

        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Fetches the team with the current access token and rebuilds the list from its members.
     */
    private void loadMembers() {

        showLoading();

        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl("https://service.hivenotes.example/");
        builder.addConverterFactory(GsonConverterFactory.create());
        Retrofit retrofit = builder.build();

        ApiService service = retrofit.create(ApiService.class);
        Call<Team> call = service.getTeam("Bearer " + session.getAccessToken(), teamId);

        call.enqueue(new Callback<Team>() {

            @Override
            public void onResponse(Call<Team> call, Response<Team> response) {

                if (response.isSuccessful()) {
                    if (response.code() == 200) {

                        // hideLoading must run before the count is written, because it clears the
                        // status text; in the reverse order the count would be wiped.
                        hideLoading();
                        // The adapter is cleared only inside the 200 branch, so a failed reload
                        // keeps the old rows.
                        memberAdapter.clear();

                        Team res = response.body();

                        if (res != null) {

                            if (res.getTeamUsers().size() == 0)
                                statusText.setText(getString(R.string.team_members_zero));
                            else {
                                // For example, three members give "3 " followed by the
                                // team_members string.
                                String members = res.getTeamUsers().size() + " " + getString(R.string.team_members);
                                statusText.setText(members);
                            }

                            for (TeamUser member : res.getTeamUsers()) {

                                // Marks as active the member whose user id matches the team's user
                                // id; the same comparison picks the join code below.
                                member.setActive(member.getUserId().equals(res.getUserId()));

                                // Pending invitations: the invited user may accept, others may cancel
                                if (member.getTeamRole().getRole().equals("Invited"))
                                    member.setJoinCode(member.getUserId().equals(res.getUserId()) ? "Accept" : "Cancel");

                                memberAdapter.add(member);
                            }
                        }
                        // Also runs when the body is null, which leaves the cleared list empty and
                        // the status text blank.
                        memberAdapter.notifyDataSetChanged();
                    }
                } else {
                    // Expired access token: refresh it, or log in again with the stored credentials
                    if (response.code() == 401 && !tokenRenewed)
                        try {
                            // Set before the call, so the replayed request cannot renew again if
                            // it gets another 401.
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
                            // If decryption or the call setup throws, loading ends with the
                            // service error toast.
                            Log.e("TeamUsersActivity", e.toString());
                            hideLoading();
                            Toast.makeText(TeamUsersActivity.this, getString(R.string.service_error), Toast.LENGTH_SHORT).show();
                        }
                    else {
                        hideLoading();
                        Toast.makeText(TeamUsersActivity.this, getString(R.string.service_error), Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<Team> call, Throwable t) {

                hideLoading();
                Toast.makeText(TeamUsersActivity.this, getString(R.string.service_error), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void onRefreshClicked(View view) {
        // Goes through the account and network checks again, which also resets action and
        // tokenRenewed.
        checkAccountAndLoad();
    }

    /**
     * Logs in with the stored credentials when no refresh token exists and stores the new access
     * token, its expiry and the refresh token. It then replays the request named by action. A 400
     * also opens the login screen; every error and failure ends loading with the team error toast.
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

                            // Replays the request that the 401 interrupted, reading the new token
                            // that was just stored.
                            switch (action) {
                                case "Accept":
                                case "Cancel":
                                    postMemberAction();
                                    break;
                                case "Get":
                                    loadMembers();
                                    break;
                            }

                        } catch (Exception e) {
                            Log.e("TeamUsersActivity", e.toString());
                        }
                    }
                } else {
                    if (response.code() == 400)
                        openActivity(LoginActivity.class);

                    hideLoading();
                    Toast.makeText(TeamUsersActivity.this, R.string.team_error, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<AuthToken> call, Throwable t) {

                hideLoading();
                Toast.makeText(TeamUsersActivity.this, R.string.team_error, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Sends the pending action for userId with the current access token. On 200 it records in
     * preferences that a team is set and reloads the list. Errors follow the same renewal rule as
     * loadMembers.
     */
    private void postMemberAction() {

        showLoading();

        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl("https://service.hivenotes.example/");
        builder.addConverterFactory(GsonConverterFactory.create());
        Retrofit retrofit = builder.build();

        ApiService service = retrofit.create(ApiService.class);
        Call<Void> call = service.performTeamAction("Bearer " + session.getAccessToken(), userId, action);

        call.enqueue(new Callback<Void>() {

            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {

                if (response.isSuccessful()) {
                    if (response.code() == 200) {

                        hideLoading();

                        session.setTeamSet(true);

                        // Switched before the reload, so a renewal during the reload replays the
                        // reload and not the action. tokenRenewed is not reset here, so a renewal
                        // already spent on the action also covers the reload.
                        action = "Get";
                        loadMembers();
                    }
                } else {

                    // As in loadMembers, every error code but a first 401 here ends the loading
                    // state and shows the service error.
                    if (response.code() == 401 && !tokenRenewed)
                        try {
                            tokenRenewed = true;
                            String refeshToken = session.getRefreshToken();
                            if (TextUtils.isEmpty(refeshToken)) {
                                String userEmail = session.getUserEmail();
                                String userPassword = AesCrypto.decrypt(session.getUserPassword());
                                loginWithPassword(userEmail, userPassword);
                            } else
                                refreshToken(refeshToken);
                        } catch (Exception e) {
                            Log.e("TeamUsersActivity", e.toString());
                            hideLoading();
                            Toast.makeText(TeamUsersActivity.this, getString(R.string.service_error), Toast.LENGTH_SHORT).show();
                        }
                    else {

                        hideLoading();
                        Toast.makeText(TeamUsersActivity.this, getString(R.string.service_error), Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {

                hideLoading();
                Toast.makeText(TeamUsersActivity.this, getString(R.string.service_error), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Exchanges the stored refresh token for a new token set. On 200 it stores all three values
     * and replays the request named by action, just as loginWithPassword does.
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

                            // Replays the interrupted request with the new token.
                            switch (action) {
                                case "Accept":
                                case "Cancel":
                                    postMemberAction();
                                    break;
                                case "Get":
                                    loadMembers();
                                    break;
                            }

                        } catch (Exception e) {
                            Log.e("TeamUsersActivity", e.toString());
                        }
                    }
                } else {
                    // A 400 opens the login screen, and the loading state still ends with the team
                    // error toast.
                    if (response.code() == 400)
                        openActivity(LoginActivity.class);

                    hideLoading();
                    Toast.makeText(TeamUsersActivity.this, R.string.team_error, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<AuthToken> call, Throwable t) {

                hideLoading();
                Toast.makeText(TeamUsersActivity.this, R.string.team_error, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Entry point for onCreate and the refresh button. With no stored e-mail the account screen
     * opens, and without a network only the connection toast shows. Otherwise it sets action to
     * "Get", allows one renewal and loads the members.
     */
    private void checkAccountAndLoad() {

        try {
            String userEmail = session.getUserEmail();
            if (userEmail.isEmpty()) {

                openActivity(AccountActivity.class);
            } else {
                if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {

                    action = "Get";
                    tokenRenewed = false;
                    loadMembers();
                } else {

                    Toast.makeText(this, getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
            Log.e("TeamUsersActivity", e.toString());
        }
    }

    /**
     * Click handler that reads the TeamUser stored as the clicked view's tag and opens
     * MessageActivity with that member's user id as "participantid".
     */
    public void requestMessageTeamUser(View view) {
        TeamUser teamUser = (TeamUser) view.getTag();
        Intent intent = new Intent(this, MessageActivity.class);
        intent.putExtra("participantid", teamUser.getUserId());
        startActivity(intent);
    }

    public void requestPostTeamUser(View view) {
        // The clicked control is hidden at once so the same action cannot be sent again from it; a
        // reload after success rebuilds the rows.
        view.setVisibility(View.GONE);
        TeamUser teamUser = (TeamUser) view.getTag();
        userId = teamUser.getId();
        // The join code was set in loadMembers: "Accept" for the current user's own invitation,
        // "Cancel" for anyone else's.
        action = teamUser.getJoinCode();

        try {
            String userEmail = session.getUserEmail();
            if (userEmail.isEmpty()) {

                openActivity(AccountActivity.class);
            } else {
                if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {

                    // Reset here so each action may renew the token once.
                    tokenRenewed = false;
                    postMemberAction();
                } else {

                    Toast.makeText(this, getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
            Log.e("TeamUsersActivity", e.toString());
        }
    }

    private void showLoading() {
        // Disabling the refresh button keeps another tap from starting a second load while one
        // runs.
        refreshButton.setEnabled(false);
        statusText.setText(getString(R.string.action_loading));
    }

    private void hideLoading() {
        refreshButton.setEnabled(true);
        // Clears the status text, which is why callers write the member count only after calling
        // this.
        statusText.setText("");
    }

    private void openActivity(Class<?> obj) {
        Intent intent = new Intent(this, obj);
        startActivity(intent);
    }
}
