/*
 * Shows the signed-in user's teams in a list loaded from a web service, and opens the team screen
 * when an item is tapped or the add button is pressed. onCreate wires the views and calls
 * checkSessionAndLoad. That method sends the user to the account screen when no email is stored,
 * shows a toast when offline, and otherwise calls loadTeams. On a first 401, loadTeams gets a new
 * token through refreshToken or loginWithPassword, and each of those stores the returned tokens
 * and calls loadTeams again. The tokenRenewed flag allows one renewal per load, so a repeated 401
 * ends in an error toast instead of a loop.
 */
package com.soltavia.apiarybook;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.soltavia.apiarybook.adapter.TeamAdapter;
import com.soltavia.apiarybook.api.ApiService;
import com.soltavia.apiarybook.team.model.Team;
import com.soltavia.apiarybook.user.model.AuthToken;
import com.soltavia.apiarybook.util.AesCrypto;
import com.soltavia.apiarybook.util.AppPreferences;
import com.soltavia.apiarybook.util.NetworkUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import java.util.ArrayList;
import java.util.List;

public class TeamsActivity extends AppCompatActivity {

    /**
     * Read for the user email, the access and refresh tokens and the encrypted password, and
     * written with new tokens after a renewal. It is created in onCreate, so it is null before
     * then.
     */
    private AppPreferences session = null;

    /**
     * Replaced by each successful response body and may become null. The list view does not read
     * this list; it reads the adapter, which is filled item by item from it.
     */
    private List<Team> teams;

    private TextView statusText;
    private Button addButton;
    private ArrayAdapter<Team> adapter;
    private ListView listView;
    /**
     * Set when a 401 starts a renewal and cleared only in checkSessionAndLoad. The loadTeams retry
     * after a renewal does not reset it, so a second 401 in the same cycle goes to the
     * service-error branch.
     */
    private boolean tokenRenewed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teams);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Non-null because setSupportActionBar ran just before. The up arrow arrives in
        // onOptionsItemSelected as android.R.id.home and finishes the activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        session = new AppPreferences(this);

        statusText = findViewById(R.id.teams_error);

        teams = new ArrayList<>();
        // The adapter starts empty and is never given the teams list; rows appear only when
        // loadTeams adds response items to it.
        adapter = new TeamAdapter(this, R.layout.item_team);

        listView = findViewById(R.id.teams_listView);
        // itemClickListener is a field initializer, so it already exists when onCreate runs.
        listView.setOnItemClickListener(itemClickListener);
        listView.setAdapter(adapter);

        addButton = findViewById(R.id.teams_add_button);
        addButton.setOnClickListener(this::onAddTeamClicked);

        // The list is loaded only here and after a token renewal; onResume does not reload it.
        checkSessionAndLoad();
    }

    /**
     * A null email makes isEmpty throw. That exception, like any other in this block, is only
     * logged, and the list stays empty with no message.
     */
    private void checkSessionAndLoad() {
        try {
            String email = session.getUserEmail();

            if (email.isEmpty()) {
                startActivityOf(AccountActivity.class);
            } else {

                if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                    Toast.makeText(this, getString(R.string.connection_error),
                            Toast.LENGTH_SHORT).show();
                } else {
                    // Cleared before a fresh load so that this cycle may try one token renewal.
                    tokenRenewed = false;
                    loadTeams();
                }
            }
        } catch (Exception e) {
            Log.e("TeamsActivity", e.toString());
        }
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

    @Override
    public void onResume() {
        super.onResume();
    }

    private void showLoading() {
        // statusText is shared by the loading text, the team count, the zero-teams message and
        // clearStatus. The error paths call clearStatus so the loading text does not remain.
        statusText.setText(getString(R.string.action_loading));
    }

    private void clearStatus() {
        statusText.setText("");
    }

    private void onAddTeamClicked(View view) {
        // Sent without the id, name and description extras that a tap on a list item passes.
        Intent intent = new Intent(TeamsActivity.this, TeamActivity.class);
        startActivity(intent);

    }

    private void startActivityOf(Class activityClass) {
        Intent intent = new Intent(this, activityClass);
        startActivity(intent);
    }

    private void loadTeams() {
        // The loading text stays until a callback replaces or clears it.
        showLoading();

        // A new Retrofit client with Gson conversion is built on each call; refreshToken and
        // loginWithPassword build the same kind of client.
        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl("https://web.hiveapp.example/");
        builder.addConverterFactory(GsonConverterFactory.create());

        Retrofit retrofit = builder.build();
        ApiService service = retrofit.create(ApiService.class);

        // The token is sent as the string "Bearer " followed by the stored access token.
        Call<List<Team>> call = service.getTeams("Bearer " + session.getAccessToken());

        call.enqueue(new Callback<List<Team>>() {

            @Override
            public void onResponse(Call<List<Team>> call, Response<List<Team>> response) {
                if (response.isSuccessful()) {
                    // isSuccessful covers every 2xx code, but only 200 is handled. Another 2xx,
                    // such as 204, leaves the loading text in place.
                    if (response.code() == 200) {
                        clearStatus();
                        adapter.clear();

                        // A null body leaves the adapter cleared and the status empty.
                        teams = response.body();
                        if (teams != null) {
                            // Only the zero case changes the add button, making it visible.
                            // Otherwise the button keeps the visibility it already had.
                            if (teams.size() == 0) {
                                statusText.setText(getString(R.string.team_zero));
                                addButton.setVisibility(View.VISIBLE);
                            } else {
                                // For example, three teams give "3 " followed by the team_no
                                // string.
                                String countText = teams.size() + " " +
                                        getString(R.string.team_no);
                                statusText.setText(countText);
                            }

                            for (Team item : teams) {
                                adapter.add(item);
                            }
                        }

                        // Called once after all adds, so the list redraws with the full result.
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // On a first 401 a new token is obtained. The stored refresh token is used if
                    // present, otherwise a login with the stored email and decrypted password. Both
                    // paths call loadTeams again on success.
                    if (response.code() == 401 && !tokenRenewed) {
                        // Set before the renewal starts, so the retried loadTeams sees it and a
                        // second 401 falls to the error branch.
                        tokenRenewed = true;
                        try {
                            String refreshToken = session.getRefreshToken();
                            if (TextUtils.isEmpty(refreshToken)) {
                                String username = session.getUserEmail();
                                String encyrptedPass = session.getUserPassword();
                                // A decrypt failure throws into the catch below. That catch clears
                                // the status and shows team_error instead of attempting a login.
                                String password = AesCrypto.decrypt(encyrptedPass);

                                loginWithPassword(username, password);
                            } else {
                                refreshToken(refreshToken);
                            }
                        } catch (Exception e) {
                            Log.e("TeamsActivity", e.toString());
                            clearStatus();
                            Toast.makeText(TeamsActivity.this, R.string.team_error,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // Any other error code, or a 401 again after the renewal, clears the
                        // loading text and shows the service error.
                        clearStatus();
                        Toast.makeText(TeamsActivity.this,
                                getString(R.string.service_error),
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<List<Team>> call, Throwable t) {
                // A network or conversion failure, as opposed to an HTTP error code.
                clearStatus();
                Toast.makeText(TeamsActivity.this,
                        getString(R.string.service_error),
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Sends the grant type "refresh_token" with the stored token. On a 200 it saves the access
     * token, the expiry string and the new refresh token in session, then calls loadTeams, which
     * runs with tokenRenewed still set.
     */
    private void refreshToken(String refreshToken) {

        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl("https://web.hiveapp.example/");
        builder.addConverterFactory(GsonConverterFactory.create());

        Retrofit retrofit = builder.build();
        ApiService service = retrofit.create(ApiService.class);

        Call<AuthToken> call = service.refreshToken("refresh_token", refreshToken);

        call.enqueue(new Callback<AuthToken>() {

            @Override
            public void onResponse(Call<AuthToken> call, Response<AuthToken> response) {
                if (response.isSuccessful()) {
                    if (response.code() == 200) {
                        AuthToken token = response.body();

                        // A null body makes the getters throw. The exception is only logged, so
                        // the loading text stays and no retry happens.
                        try {
                            String accessToken = token.getAccessToken();
                            String expires = token.getExpires();
                            String refreshToken = token.getRefreshToken();

                            session.setAccessToken(accessToken);
                            session.setAccessTokenExpires(expires);
                            session.setRefreshToken(refreshToken);

                            loadTeams();
                        } catch (Exception e) {
                            Log.e("TeamsActivity", e.toString());
                        }
                    }
                } else {
                    // A 400 opens LoginActivity and still shows the error toast; any other failing
                    // code shows only the toast. This activity stays open beneath LoginActivity.
                    if (response.code() == 400) { // bad request
                        startActivityOf(LoginActivity.class);
                    }

                    clearStatus();
                    Toast.makeText(TeamsActivity.this, R.string.team_error,
                            Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<AuthToken> call, Throwable t) {
                clearStatus();
                Toast.makeText(TeamsActivity.this, R.string.team_error,
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Same flow as refreshToken, but with grant type "password" and the stored email as the user
     * name. On a 200 it stores the tokens and calls loadTeams again; a 400 opens LoginActivity.
     */
    private void loginWithPassword(String userName, String password) {

        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl("https://web.hiveapp.example/");
        builder.addConverterFactory(GsonConverterFactory.create());

        Retrofit retrofit = builder.build();
        ApiService service = retrofit.create(ApiService.class);

        Call<AuthToken> call = service.loginWithPassword("password", userName, password);

        call.enqueue(new Callback<AuthToken>() {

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

                            loadTeams();
                        } catch (Exception e) {
                            Log.e("TeamsActivity", e.toString());
                        }
                    }
                } else {
                    if (response.code() == 400) { // bad request
                        startActivityOf(LoginActivity.class);
                    }

                    clearStatus();
                    Toast.makeText(TeamsActivity.this, R.string.team_error,
                            Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<AuthToken> call, Throwable t) {
                clearStatus();
                Toast.makeText(TeamsActivity.this, R.string.team_error,
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Passes the tapped team's id, name and description to TeamActivity as extras. Any exception,
     * such as a failed cast or a null item, is swallowed, so the tap does nothing.
     */
    private AdapterView.OnItemClickListener itemClickListener =
            new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> a, View v, int position, long id) {

                    try {
                        Team item = (Team) listView.getItemAtPosition(position);

                        Intent intent = new Intent(TeamsActivity.this, TeamActivity.class);
                        intent.putExtra("id", item.getId());
                        intent.putExtra("name", item.getName());
                        intent.putExtra("description", item.getDescription());

                        startActivity(intent);
                    } catch (Exception e) {
                        // ignored
                    }
                }
            };

}
