/*
 * Edits one team's name and description and sends them to a REST service through Retrofit: a
 * create call when no id is known, otherwise an update. The id, name and description come from the
 * launching intent, and saved instance state replaces them after recreation. A save answered with
 * 401 triggers one token renewal, by refresh token or else by stored email and decrypted password;
 * on success the new tokens are stored and saveTeam runs again. showProgress and hideProgress
 * bracket each attempt, and the tokenRenewed flag, reset per click, limits the retry to one.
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

import com.soltavia.apiarybook.team.model.Team;
import com.soltavia.apiarybook.user.model.AuthToken;
import com.soltavia.apiarybook.api.ApiService;
import com.soltavia.apiarybook.util.AesCrypto;
import com.soltavia.apiarybook.util.AppPreferences;
import com.soltavia.apiarybook.util.KeyboardUtils;
import com.soltavia.apiarybook.util.NetworkUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class TeamActivity extends AppCompatActivity {

    /**
     * Null means the team does not exist yet, so saveTeam creates it; once set, every save updates
     * it. It is filled from the intent, from saved state, or from a create response.
     */
    private String teamId;
    private String teamName;
    private String teamDescription;
    private EditText nameEdit;
    private EditText descriptionEdit;
    private Button saveButton;
    private TextView errorView;
    private AppPreferences preferences = null;
    /**
     * True once a 401 has led to a token renewal during the current save; onSaveClicked clears it,
     * so each click allows one renewal.
     */
    private boolean tokenRenewed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_team);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        preferences = new AppPreferences(this);

        Intent intent = getIntent();
        teamId = intent.getStringExtra("id");
        teamName = intent.getStringExtra("name");
        teamDescription = intent.getStringExtra("description");

        // Saved state wins over the intent, so an id received from a create survives recreation
        // and later saves keep updating the same team.
        if (savedInstanceState != null)
        {
            teamId = savedInstanceState.getString("team_id_saved");
            teamName = savedInstanceState.getString("team_name_saved");
            teamDescription = savedInstanceState.getString("team_descr_saved");
        }

        errorView = (TextView) findViewById(R.id.team_error);
        nameEdit = (EditText) findViewById(R.id.team_name);
        descriptionEdit = (EditText) findViewById(R.id.team_description);

        nameEdit.setText(teamName);
        descriptionEdit.setText(teamDescription);

        saveButton = (Button) findViewById(R.id.team_save);
        saveButton.setOnClickListener(view -> onSaveClicked(view));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
	public void onSaveInstanceState(Bundle outState)
    {
        // Storing teamId keeps the create-versus-update choice across recreation; the name and
        // description stored are the values received at start, not the current field text.
        outState.putString("team_id_saved", teamId);
        outState.putString("team_name_saved", teamName);
        outState.putString("team_descr_saved", teamDescription);
        super.onSaveInstanceState(outState);
    }

    /**
     * Without a stored user email no request is tried, and the account screen opens instead.
     * Otherwise the name must be non-empty and a network must be available before saveTeam runs;
     * the description may be empty.
     */
    private void onSaveClicked(View view)
    {
        if (preferences.getUserEmail().isEmpty())
        {
            openActivity(AccountActivity.class);
        }
        else
        {
            KeyboardUtils.hideKeyboard(this);
            if(TextUtils.isEmpty(nameEdit.getText().toString()))
            {
                Toast.makeText(this, getString(R.string.team_name_error), Toast.LENGTH_SHORT).show();
            }
            else if(NetworkUtils.isNetworkAvailable(getApplicationContext()))
            {
                tokenRenewed = false;
                saveTeam();
            }
            else
            {
                Toast.makeText(this, R.string.connection_error, Toast.LENGTH_LONG).show();
            }
        }
    }

    private void saveTeam()
    {
        // Text is read at call time, so a retry after token renewal sends whatever the fields hold
        // then.
        String name = nameEdit.getText().toString();
        String description = descriptionEdit.getText().toString();

        Team body = new Team();
        body.setId(teamId);
        body.setName(name);
        body.setDescription(description);

        // Disables the button until a callback calls hideProgress. On the 401 renewal path it
        // stays disabled across the login request and the repeated save.
        showProgress();

        // A new Retrofit client is built on each call, with Gson converting the Team body and
        // response.
        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl("https://api.service.example/");
        builder.addConverterFactory(GsonConverterFactory.create());
        Retrofit retrofit = builder.build();
        ApiService service = retrofit.create(ApiService.class);
        // The token is read from preferences here, so the repeated call after renewal uses the
        // newly stored token.
        String auth = "Bearer " + preferences.getAccessToken();
        Call<Team> call;
        if (teamId == null)
        {
            call = service.createTeam(auth, body);
        }
        else
        {
            call = service.updateTeam(auth, teamId, body);
        }

        call.enqueue(new Callback<Team>() {
            @Override
            public void onResponse(Call<Team> call, Response<Team> response)
            {
                if (response.isSuccessful())
                {
                    int code = response.code();
                    // Any 2xx status counts as saved here and marks the team as set in the
                    // preferences.
                    if (code >= 200 && code < 300)
                    {
                        hideProgress();
                        Toast.makeText(TeamActivity.this, getString(R.string.service_saved), Toast.LENGTH_LONG).show();
                        // The screen stays open, so a created team keeps its id and a later
                        // save updates it.
                        if (teamId == null && response.body() != null)
                        {
                            teamId = response.body().getId();
                        }

                        preferences.setTeamSet(Boolean.TRUE);
                    }
                }
                else
                {
                    int code = response.code();
                    // 401 means the access token was rejected. A new token is fetched, and the
                    // login callbacks call saveTeam again, so progress stays shown meanwhile. This
                    // happens only once per save.
                    if (code == 401 && !tokenRenewed)
                    {
                        tokenRenewed = true;
                        try
                        {
                            // Refresh token
                            final String refreshToken = preferences.getRefreshToken();
                            if (TextUtils.isEmpty(refreshToken))
                            {
                                // Login with username/password  
                                String username = preferences.getUserEmail();
                                // The stored password is decrypted with AesCrypto; a failure there
                                // throws into the catch below, which ends the save with an error
                                // toast.
                                String password = AesCrypto.decrypt(preferences.getUserPassword());
                                loginWithPassword(username, password);
                            }
                            else
                            {
                                // Login with refresh_token  
                                loginWithRefreshToken(refreshToken);
                            }
                        }
                        catch (Exception err)
                        {
                            Log.e("TeamActivity", err.toString());
                            hideProgress();
                            Toast.makeText(TeamActivity.this, TeamActivity.this.getString(R.string.service_error), Toast.LENGTH_SHORT).show();
                        }
                    }
                    else
                    {
                        // Any other error status, including a second 401 after renewal, ends the
                        // save with progress hidden.
                        hideProgress();
                        Toast.makeText(TeamActivity.this, TeamActivity.this.getString(R.string.service_error), Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<Team> call, Throwable t)
            {
                // Network or conversion failures end the save without any retry.
                hideProgress();
                Toast.makeText(TeamActivity.this, TeamActivity.this.getString(R.string.service_error), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Requests new tokens with the password grant. On a 200 response, the access token, its expiry
     * and the refresh token are stored before saveTeam repeats the request, since saveTeam reads
     * the token from preferences. A 400 answer opens the login screen, and every error status or
     * failure hides progress and shows the team error toast.
     */
    private void loginWithPassword(String username, String password)
    {
        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl("https://api.service.example/");
        builder.addConverterFactory(GsonConverterFactory.create());
        Retrofit retrofit = builder.build();
        ApiService service = retrofit.create(ApiService.class);
        service.loginWithPassword("password", username, password).enqueue(new Callback<AuthToken>() {
            @Override
            public void onResponse(Call<AuthToken> call, Response<AuthToken> response)
            {
                if (response.isSuccessful())
                {
                    int code = response.code();
                    if (code == 200)
                    {
                        AuthToken authToken = response.body();
                        try
                        {
                            String accessToken = authToken.getAccessToken();
                            String accessTokenExpires = authToken.getExpires();
                            String refreshToken = authToken.getRefreshToken();
                            preferences.setAccessToken(accessToken);
                            preferences.setAccessTokenExpires(accessTokenExpires);
                            preferences.setRefreshToken(refreshToken);
                            saveTeam();
                        }
                        catch (Exception err)
                        {
                            // An exception while reading or storing the tokens is only logged.
                            Log.e("TeamActivity", err.toString());
                        }
                    }
                }
                else
                {
                    int code = response.code();
                    // Only 400 sends the user to the login screen; the toast below appears for
                    // every error status.
                    if (code == 400)
                    {
                        openActivity(LoginActivity.class);
                    }

                    hideProgress();
                    Toast.makeText(TeamActivity.this, TeamActivity.this.getString(R.string.team_error), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<AuthToken> call, Throwable t)
            {
                hideProgress();
                Toast.makeText(TeamActivity.this, TeamActivity.this.getString(R.string.team_error), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Same flow as loginWithPassword, but with the refresh_token grant; the refresh token in the
     * response replaces the stored one.
     */
    private void loginWithRefreshToken(String token)
    {
        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl("https://api.service.example/");
        builder.addConverterFactory(GsonConverterFactory.create());
        Retrofit retrofit = builder.build();
        ApiService service = retrofit.create(ApiService.class);
        service.refreshToken("refresh_token", token).enqueue(new Callback<AuthToken>() {
            @Override
            public void onResponse(Call<AuthToken> call, Response<AuthToken> response)
            {
                if (response.isSuccessful())
                {
                    int code = response.code();
                    if (code == 200)
                    {
                        AuthToken authToken = response.body();
                        try
                        {
                            String accessToken = authToken.getAccessToken();
                            String accessTokenExpires = authToken.getExpires();
                            String refreshToken = authToken.getRefreshToken();
                            preferences.setAccessToken(accessToken);
                            preferences.setAccessTokenExpires(accessTokenExpires);
                            preferences.setRefreshToken(refreshToken);
                            saveTeam();
                        }
                        catch (Exception err)
                        {
                            Log.e("TeamActivity", err.toString());
                        }
                    }
                }
                else
                {
                    int code = response.code();
                    if (code == 400)
                    {
                        openActivity(LoginActivity.class);
                    }

                    hideProgress();
                    Toast.makeText(TeamActivity.this, TeamActivity.this.getString(R.string.team_error), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<AuthToken> call, Throwable t)
            {
                hideProgress();
                Toast.makeText(TeamActivity.this, TeamActivity.this.getString(R.string.team_error), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Makes errorView visible while a request is pending and disables save, so a second request
     * cannot start alongside it.
     */
    private void showProgress()
    {
        saveButton.setEnabled(false);
        errorView.setVisibility(View.VISIBLE);
    }

    private void hideProgress()
    {
        // INVISIBLE rather than GONE keeps the view's space, so the layout does not shift.
        saveButton.setEnabled(true);
        errorView.setVisibility(View.INVISIBLE);
    }

    /**
     * Starts the given activity with a plain intent; this screen stays open underneath.
     */
    private void openActivity(Class c)
    {
        Intent intent = new Intent(this, c);
        startActivity(intent);
    }
}
