/*
 * Lets a signed-in user view and edit five profile links (website, Facebook, Instagram, Twitter,
 * LinkedIn) stored on a remote server. onCreate wires the five fields and calls
 * checkAccountAndLoad, which sends users with no saved email to AccountActivity and otherwise
 * fetches the links through loadLinks. The save button runs attemptSave and then submitLinks. Both
 * requests carry the stored access token. On a first 401 they renew it through refreshToken, or
 * through loginWithPassword when no refresh token is saved, and that renewal repeats the request
 * named in pendingAction. showLoading and hideLoading disable and re-enable Save around each
 * request.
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
import com.soltavia.apiarybook.user.model.SocialLinks;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class UserSocialLinksActivity extends AppCompatActivity {

    private EditText websiteField;
    private EditText facebookField;
    private EditText instagramField;
    private EditText twitterField;
    private EditText linkedinField;
    private Button saveButton;
    private TextView errorView;

    /**
     * Preference store that supplies the email, the encrypted password and the tokens. It is set
     * in onCreate, which every request method relies on.
     */
    private AppPreferences session = null;
    // Request to repeat after re-authentication: "get" or "save"
    private String pendingAction;
    /**
     * Set once a renewal starts for the current attempt. A second 401 then ends in the error toast
     * instead of another renewal, which stops a refresh-and-retry loop.
     */
    private boolean tokenRenewed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_sociallinks);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null only because setSupportActionBar was just given the
        // layout's toolbar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_navigation_close);

        session = new AppPreferences(this);

        errorView = findViewById(R.id.user_sociallinks_error);
        websiteField = findViewById(R.id.user_sociallinks_website);
        facebookField = findViewById(R.id.user_sociallinks_facebook);
        instagramField = findViewById(R.id.user_sociallinks_instagram);
        twitterField = findViewById(R.id.user_sociallinks_twitter);
        linkedinField = findViewById(R.id.user_sociallinks_linkedin);
        saveButton = findViewById(R.id.user_sociallinks_save_button);

        saveButton.setOnClickListener(this::onSaveClicked);

        // The fetch starts from onCreate, so it runs again each time the activity is recreated.
        checkAccountAndLoad();
    }

    /**
     * Opens the given screen on top of this one while this activity stays alive.
     */
    private void openScreen(final Class clazz) {
        Intent intent = new Intent(UserSocialLinksActivity.this, clazz);
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up button, drawn as a close icon, finishes the screen and discards any unsent edits.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void checkAccountAndLoad() {
        try {
            String email = session.getUserEmail();
            // No saved email means no account, so the user goes to AccountActivity and nothing is
            // fetched.
            if (email.isEmpty()) {
                openScreen(AccountActivity.class);
                return;
            }

            boolean isConnected = NetworkUtils.isNetworkAvailable(getApplicationContext());
            if (isConnected) {
                // Recording "get" and clearing tokenRenewed ensures a renewal caused by this
                // fetch's 401 repeats the fetch, and allows one renewal for it.
                pendingAction = "get";
                tokenRenewed = false;
                loadLinks();
            } else {
                // Offline, no request is made and Save stays enabled because showLoading never
                // ran.
                Toast.makeText(UserSocialLinksActivity.this, R.string.connection_error, Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            // Any exception in the check is only logged, and nothing is shown to the user.
            Log.e("UserSocialLinksActivity", e.toString());
        }
    }

    /**
     * Fetches all five links in a single request. Save stays disabled from showLoading until a 200
     * response, an error response other than a first 401, or a failed request calls hideLoading.
     */
    private void loadLinks() {
        showLoading();

        ApiService service = new Retrofit.Builder()
                .baseUrl("https://web.beehive.example/")
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ApiService.class);
        // The token is read when the request is built, so a repeat after renewal sends the newly
        // saved token.
        Call<SocialLinks> call = service.getSocialLinks("Bearer " + session.getAccessToken());
        call.enqueue(new Callback<SocialLinks>() {
            @Override
            public void onResponse(Call<SocialLinks> call, Response<SocialLinks> response) {
                if (response.isSuccessful()) {
                    if (response.code() == 200) {
                        hideLoading();
                        SocialLinks links = response.body();
                        // With a null body the five fields keep their current text. With a body,
                        // each field takes its value from the matching getter.
                        if (links != null) {
                            websiteField.setText(links.getWebsite());
                            facebookField.setText(links.getFacebook());
                            instagramField.setText(links.getInstagram());
                            twitterField.setText(links.getTwitter());
                            linkedinField.setText(links.getLinkedin());
                        }
                    }
                } else {
                    // On a first 401, a null or empty saved refresh token leads to a fresh login
                    // with the decrypted stored password. Otherwise the refresh token is
                    // exchanged. Loading stays on because the renewal callback repeats the request
                    // or calls hideLoading.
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
                            Log.e("UserSocialLinksActivity", e.toString());
                            // A failure while reading or decrypting credentials abandons the
                            // renewal, and loading ends with the service error toast.
                            hideLoading();
                            Toast.makeText(UserSocialLinksActivity.this, R.string.service_error, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        hideLoading();
                        Toast.makeText(UserSocialLinksActivity.this, R.string.service_error, Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<SocialLinks> call, Throwable t) {
                // Runs when no HTTP response arrives, such as a network error or a body the Gson
                // converter could not read.
                Log.e("UserSocialLinksActivity", t.toString());
                hideLoading();
                Toast.makeText(UserSocialLinksActivity.this, R.string.service_error, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void onSaveClicked(View view) {
    attemptSave();
}

    private void attemptSave() {
        // Unlike the bio screen, there is no empty-input check. Every field may be blank, and
        // blank fields are sent as empty strings.
        KeyboardUtils.hideKeyboard(UserSocialLinksActivity.this);

        String email = session.getUserEmail();
        if (email.isEmpty()) {
            openScreen(AccountActivity.class);
        } else {
            boolean isConnected = NetworkUtils.isNetworkAvailable(getApplicationContext());
            if (isConnected) {
                // Marks "save" for repetition after a renewal, and resets tokenRenewed so this
                // attempt may renew once.
                pendingAction = "save";
                tokenRenewed = false;
                submitLinks();
            } else {
                Toast.makeText(UserSocialLinksActivity.this, getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void submitLinks() {
        // All five fields are read at send time and sent together, so a repeat after renewal
        // carries the current text. For example, if the website field is edited during the first
        // attempt, the retry sends the edited value.
        String website = websiteField.getText().toString();
        String facebook = facebookField.getText().toString();
        String instagram = instagramField.getText().toString();
        String twitter = twitterField.getText().toString();
        String linkedin = linkedinField.getText().toString();

        SocialLinks links = new SocialLinks();
        links.setWebsite(website);
        links.setFacebook(facebook);
        links.setInstagram(instagram);
        links.setTwitter(twitter);
        links.setLinkedin(linkedin);

        showLoading();

        ApiService service = new Retrofit.Builder()
                .baseUrl("https://web.beehive.example/")
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ApiService.class);

        Call<Void> call = service.updateSocialLinks("Bearer " + session.getAccessToken(), links);
        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (response.isSuccessful()) {
                    // Only code 200 ends loading, shows the saved toast and closes the screen.
                    // finish comes after the toast.
                    if (response.code() == 200) {
                        hideLoading();
                        Toast.makeText(UserSocialLinksActivity.this, R.string.service_saved, Toast.LENGTH_LONG).show();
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
                            Log.e("UserSocialLinksActivity", e.toString());
                            hideLoading();
                            Toast.makeText(UserSocialLinksActivity.this, R.string.service_error, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // Any error other than a first 401, such as a 400 when the server refused
                        // the links, ends loading so the user can correct them and save again.
                        hideLoading();
                        Toast.makeText(UserSocialLinksActivity.this, R.string.service_error, Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                Log.e("UserSocialLinksActivity", t.toString());
                hideLoading();
                Toast.makeText(UserSocialLinksActivity.this, R.string.service_error, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Requests a token with the "password" grant, using the saved email and the decrypted
     * password. On 200 it stores the access token, its expiry and the refresh token, then repeats
     * pendingAction. It leaves loading on because the repeated request handles it.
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
                            // before any request that can reach this callback, so the switch finds
                            // "get" or "save".
                            switch (pendingAction) {
                                case "save":
                                    submitLinks();
                                    break;
                                case "get":
                                    loadLinks();
                                    break;
                            }
                        } catch (Exception e) {
                            // An exception in this block, such as one from a null body, is only
                            // written to the log.
                            Log.e("UserSocialLinksActivity", e.toString());
                        }
                    }
                } else {
                    // A 400 from the token endpoint also opens LoginActivity so the user can sign
                    // in again. Other error codes show just the toast.
                    if (response.code() == 400) {
                        openScreen(LoginActivity.class);
                    }
                    hideLoading();
                    Toast.makeText(UserSocialLinksActivity.this, R.string.service_error, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<AuthToken> call, Throwable t) {
                hideLoading();
                Toast.makeText(UserSocialLinksActivity.this, R.string.service_error, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Same flow as loginWithPassword, but uses the "refresh_token" grant. The refresh token the
     * server returns overwrites the saved one, so the next renewal uses the newest value.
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
                                    submitLinks();
                                    break;
                                case "get":
                                    loadLinks();
                                    break;
                            }
                        } catch (Exception e) {
                            Log.e("UserSocialLinksActivity", e.toString());
                        }
                    }
                } else {
                    // A refused refresh (400) sends the user to LoginActivity as well as showing
                    // the error toast.
                    if (response.code() == 400) {
                        openScreen(LoginActivity.class);
                    }
                    hideLoading();
                    Toast.makeText(UserSocialLinksActivity.this, R.string.service_error, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<AuthToken> call, Throwable t) {
                hideLoading();
                Toast.makeText(UserSocialLinksActivity.this, R.string.service_error, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Disabling Save while a request runs stops duplicate submits. The status view is shown for
     * the same period.
     */
    private void showLoading() {
        saveButton.setEnabled(false);
        errorView.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        saveButton.setEnabled(true);
        // INVISIBLE keeps the view's layout space, so the five fields do not move when loading
        // ends.
        errorView.setVisibility(View.INVISIBLE);
    }
}
