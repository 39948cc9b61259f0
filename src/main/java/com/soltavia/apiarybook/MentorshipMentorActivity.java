/*
 * Loads the signed-in user's mentor profile into two text fields on start, posts the edited fields
 * back on save, and closes the screen after a 200 reply. Each request builds its own Retrofit
 * ApiService with Gson and sends the stored access token as a Bearer header. A 401 reply starts a
 * token renewal, by refresh token when one is stored and by email and decrypted password
 * otherwise. The renewal callbacks store the new tokens and repeat either the load or the save.
 * Which one they repeat depends on mentorId and saveRequested, which all these asynchronous
 * callbacks share together with tokenRenewed.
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

import com.soltavia.apiarybook.mentorship.Mentorship;
import com.soltavia.apiarybook.api.ApiService;
import com.soltavia.apiarybook.user.model.AuthToken;
import com.soltavia.apiarybook.util.AesCrypto;
import com.soltavia.apiarybook.util.AppPreferences;
import com.soltavia.apiarybook.util.KeyboardUtils;
import com.soltavia.apiarybook.util.NetworkUtils;

import retrofit2.Callback;
import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Lets a signed-in user view and edit their own mentor profile. mentorId also acts as the mode: it
 * is null until a profile is loaded. After that, or once a save was requested, token renewals
 * retry a save instead of a load; after a load the progress text reads as saving.
 */
public class MentorshipMentorActivity extends AppCompatActivity
{
    private EditText aboutField;
    private EditText topicsField;
    private Button saveButton;
    private TextView errorText;
    /**
     * Server id of the loaded profile; it is copied into the Mentorship sent on save, so a save
     * without a loaded profile sends a null id.
     */
    private String mentorId;
    /**
     * Set by submitMentorProfile and never cleared, so once any save has started, every later
     * renewal retries the save.
     */
    private boolean saveRequested = false;
    /**
     * Allows one renewal per save click: it is set on the first 401 and cleared only in
     * onSaveClicked. A second 401 after a renewal falls through to the generic error branch.
     */
    private boolean tokenRenewed = false;
    private AppPreferences session = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mentorship_mentor);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        session = new AppPreferences(MentorshipMentorActivity.this);
        errorText = (TextView) findViewById(R.id.mentorship_error);
        aboutField = (EditText) findViewById(R.id.mentorship_about);
        topicsField = (EditText) findViewById(R.id.mentorship_topics);
        saveButton = (Button) findViewById(R.id.mentorship_save_button);
        saveButton.setOnClickListener(view -> onSaveClicked(view));
        // Without a network the profile is not loaded and showSavingState is not called, so the
        // button is not disabled and mentorId stays null.
        if (NetworkUtils.isNetworkAvailable(getApplicationContext()))
            loadMentorProfile();
        else
            Toast.makeText(this, R.string.connection_error, Toast.LENGTH_LONG).show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Disables the save button and shows the progress text, then requests the profile. A 200
     * re-enables saving and fills the fields. A 404 re-enables saving without a toast, leaving the
     * fields empty and mentorId null. A first 401 starts a token renewal and the button stays
     * disabled while it runs. Any other error, or a network failure, re-enables saving and shows
     * the service error toast.
     */
    private void loadMentorProfile()
    {
        showSavingState();
        String bearer = "Bearer " + session.getAccessToken();
        ApiService apiService = new Retrofit.Builder()
            .baseUrl("https://backend.example/")
            .addConverterFactory(GsonConverterFactory.create())
            .build().create(ApiService.class);
        Call<Mentorship> call = apiService.getMentorship(bearer);
        call.enqueue(new Callback<Mentorship>()
        {
            @Override
            public void onResponse(Call<Mentorship> call, Response<Mentorship> response)
            {
                // Only a 200 is acted on; other 2xx codes leave the progress state as it is.
                if (response.isSuccessful())
                {
                    if (response.code() == 200)
                    {
                        resetLoadingState();
                        Mentorship mentor = response.body();
                        // With a null body mentorId stays null, so a later token renewal retries
                        // the load rather than a save, unless a save was requested.
                        if (mentor != null)
                        {
                            // Set before the fields are filled, so later progress text reads as
                            // saving and renewals retry the save.
                            mentorId = mentor.getId();
                            aboutField.setText(mentor.getAbout());
                            topicsField.setText(mentor.getTopics());
                        }
                    }
                }
                else
                {
                    // Expired token: renew it with the refresh token or the stored credentials
                    if (response.code() == 401 && !tokenRenewed)
                    {
                        // Marked before the renewal starts, so a 401 on the retried request is not
                        // renewed again.
                        tokenRenewed = true;
                        try
                        {
                            String refreshToken = session.getRefreshToken();
                            if (TextUtils.isEmpty(refreshToken))
                            {
                                String email = session.getUserEmail();
                                // The stored password is decrypted only for this login; a decrypt
                                // failure lands in the catch below and ends with the service error
                                // toast.
                                String password = AesCrypto.decrypt(session.getUserPassword());
                                loginWithPassword(email, password);
                            }
                            else
                                loginWithRefreshToken(refreshToken);
                        }
                        catch (Exception ex)
                        {
                            Log.e("MentorshipMentorActivit", ex.toString());
                            resetLoadingState();
                            Toast.makeText(MentorshipMentorActivity.this, R.string.service_error, Toast.LENGTH_LONG).show();
                        }
                    }
                    else if (response.code() == 404)
                        resetLoadingState();
                    else
                    {
                        resetLoadingState();
                        Toast.makeText(MentorshipMentorActivity.this, R.string.service_error, Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<Mentorship> call, Throwable throwable)
            {
                Log.e("MentorshipMentorActivit", throwable.toString());
                resetLoadingState();
                Toast.makeText(MentorshipMentorActivity.this, R.string.service_error, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Clears the progress text and re-enables saving; the callbacks call it when a request ends in
     * success or in error.
     */
    private void resetLoadingState()
    {
        errorText.setText("");
        saveButton.setEnabled(true);
    }

    /**
     * A user with no stored email is sent to AccountActivity instead of saving. Otherwise the
     * checks run in order: empty about text, empty topics, then network. Only the two field checks
     * set message, so a missing network gets its own long toast and message stays empty.
     */
    private void onSaveClicked(View view)
    {
        if (session.getUserEmail().isEmpty())
            startActivity(new Intent(this, AccountActivity.class));
        else
        {
            KeyboardUtils.hideKeyboard(this);
            // Reset on each click so this save may renew the token once, even if the initial load
            // already used its renewal.
            tokenRenewed = false;
            String about = aboutField.getText().toString();
            String topics = topicsField.getText().toString();
            String message = "";
            if (TextUtils.isEmpty(about))
                message = getString(R.string.mentorship_about_error);
            else if (TextUtils.isEmpty(topics))
                message = getString(R.string.mentorship_topics_error);
            else if (NetworkUtils.isNetworkAvailable(getApplicationContext()))
                submitMentorProfile();
            else
                Toast.makeText(this, R.string.connection_error, Toast.LENGTH_LONG).show();
            if (message.isEmpty() == false)
            {
                Toast toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
                toast.show();
            }
        }
    }

    /**
     * Requests new tokens with the password grant. On 200, all three values from AuthToken are
     * stored before the retry, so the retried request builds its Bearer header from the new access
     * token. Any exception here, including one from a null body, is only logged.
     */
    private void loginWithPassword(String email, String password)
    {
        ApiService apiService = new Retrofit.Builder()
                .baseUrl("https://backend.example/")
                .addConverterFactory(GsonConverterFactory.create())
                .build().create(ApiService.class);
        Call<AuthToken> call = apiService.loginWithPassword("password", email, password);
        call.enqueue(new Callback<AuthToken>()
        {
            @Override
            public void onResponse(Call<AuthToken> call, Response<AuthToken> response)
            {
                if (response.isSuccessful())
                {
                    if (response.code() == 200)
                    {
                        AuthToken token = response.body();
                        try
                        {
                            final String tokTemp = token.getAccessToken();
                            final String tokExp = token.getExpires();
                            final String refreshToken = token.getRefreshToken();
                            session.setAccessToken(tokTemp);
                            session.setAccessTokenExpires(tokExp);
                            session.setRefreshToken(refreshToken);
                            // mentorId null with no save requested means no profile was loaded,
                            // so the load is retried; otherwise the pending save is.
                            if (mentorId == null && !saveRequested)
                                loadMentorProfile();
                            else
                                submitMentorProfile();
                        }
                        catch (Exception ex)
                        {
                            Log.e("MentorshipMentorActivit", ex.toString());
                        }
                    }
                }
                else
                {
                    // A 400 also opens LoginActivity; the reset and service error toast follow for
                    // every non-success code.
                    if (response.code() == 400)
                        openScreen(LoginActivity.class);
                    resetLoadingState();
                    Toast.makeText(MentorshipMentorActivity.this, R.string.service_error, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<AuthToken> call, Throwable throwable)
            {
                resetLoadingState();
                Toast.makeText(MentorshipMentorActivity.this, R.string.service_error, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Reads both fields again at send time, so a retry started by a renewal sends the current
     * text. Sets saveRequested before the request, so a renewal caused by this request retries the
     * save and not the load.
     */
    private void submitMentorProfile()
    {
        final String about = aboutField.getText().toString();
        final String topics = topicsField.getText().toString();
        Mentorship mentor = new Mentorship();
        mentor.setId(mentorId);
        mentor.setAbout(about);
        mentor.setTopics(topics);
        saveRequested = true;
        showSavingState();
        String bearer = "Bearer " + session.getAccessToken();
        ApiService apiService = new Retrofit.Builder()
                .baseUrl("https://backend.example/")
                .addConverterFactory(GsonConverterFactory.create())
                .build().create(ApiService.class);
        Call<Void> call = apiService.createMentorship(bearer, mentor);
        call.enqueue(new Callback<Void>()
        {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response)
            {
                if (response.isSuccessful())
                {
                    if (response.code() == 200)
                    {
                        resetLoadingState();
                        Toast.makeText(MentorshipMentorActivity.this, R.string.service_saved, Toast.LENGTH_LONG).show();
                        // Closes the screen after a 200 save; other 2xx codes take no action here.
                        finish();
                    }
                }
                else
                {
                    // Expired token: renew it with the refresh token or the stored credentials
                    if (response.code() == 401 && !tokenRenewed)
                    {
                        // Same single renewal as for the load; the retry goes to
                        // submitMentorProfile because saveRequested is now true.
                        tokenRenewed = true;
                        try
                        {
                            String refreshToken = session.getRefreshToken();
                            if (TextUtils.isEmpty(refreshToken))
                            {
                                String email = session.getUserEmail();
                                String password = AesCrypto.decrypt(session.getUserPassword());
                                loginWithPassword(email, password);
                            }
                            else
                                loginWithRefreshToken(refreshToken);
                        }
                        catch (Exception ex)
                        {
                            Log.e("MentorshipMentorActivit", ex.toString());
                            resetLoadingState();
                            Toast.makeText(MentorshipMentorActivity.this, R.string.service_error, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        // Reached for non-401 errors and for a 401 after this click's renewal was
                        // already used.
                        resetLoadingState();
                        Toast.makeText(MentorshipMentorActivity.this, R.string.service_error, Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable throwable)
            {
                Log.e("MentorshipMentorActivit", throwable.toString());
                resetLoadingState();
                Toast.makeText(MentorshipMentorActivity.this, R.string.service_error, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Picks the progress text from mentorId: the loading text during the first load and for saves
     * without a loaded profile, otherwise the saving text. Disabling the button blocks further
     * save clicks while a request is in flight.
     */
    private void showSavingState() 
    {
        String message = getString(R.string.action_loading);
        if (mentorId != null)
            message = getString(R.string.mentorship_saving);
        errorText.setText(message);
        saveButton.setEnabled(false);
    }

    /**
     * Starts the given activity; used to send the user to LoginActivity when token renewal is
     * rejected with a 400.
     */
    private void openScreen(Class screen)
    {
        Intent intent = new Intent(MentorshipMentorActivity.this, screen);
        startActivity(intent);
    }

    /**
     * Same flow as loginWithPassword but with the refresh_token grant. The reply's refresh token
     * replaces the stored one before the load or save is retried by the same mentorId and
     * saveRequested rule.
     */
    private void loginWithRefreshToken(String refreshToken)
    {
        ApiService apiService = new Retrofit.Builder()
                .baseUrl("https://backend.example/")
                .addConverterFactory(GsonConverterFactory.create())
                .build().create(ApiService.class);
        Call<AuthToken> call = apiService.refreshToken("refresh_token", refreshToken);
        call.enqueue(new Callback<AuthToken>()
        {
            @Override
            public void onResponse(Call<AuthToken> call, Response<AuthToken> response)
            {
                if (response.isSuccessful())
                {
                    if (response.code() == 200)
                    {
                        AuthToken token = response.body();
                        try
                        {
                            final String tokTemp = token.getAccessToken();
                            final String tokExp = token.getExpires();
                            final String refreshToken = token.getRefreshToken();
                            session.setAccessToken(tokTemp);
                            session.setAccessTokenExpires(tokExp);
                            session.setRefreshToken(refreshToken);
                            if (mentorId == null && !saveRequested)
                                loadMentorProfile();
                            else
                                submitMentorProfile();
                        }
                        catch (Exception ex)
                        {
                            Log.e("MentorshipMentorActivit", ex.toString());
                        }
                    }
                }
                else
                {
                    // A 400 sends the user to LoginActivity; the reset and error toast follow for
                    // every non-success code.
                    if (response.code() == 400)
                        openScreen(LoginActivity.class);
                    resetLoadingState();
                    Toast.makeText(MentorshipMentorActivity.this, R.string.service_error, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<AuthToken> call, Throwable throwable)
            {
                // A transport failure re-enables saving and shows the error; nothing is retried.
                resetLoadingState();
                Toast.makeText(MentorshipMentorActivity.this, R.string.service_error, Toast.LENGTH_LONG).show();
            }
        });
    }
}
